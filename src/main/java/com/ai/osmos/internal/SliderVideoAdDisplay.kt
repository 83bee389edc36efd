/*
 * Shows a video ad in the slider through its controller, passing along the view's coordinates,
 * placement, z-index and listeners. Nothing happens when activity is null, and ad must be a
 * VideoAd or the cast throws.
 */
package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.SliderAdView

internal suspend fun showSliderVideoAd(activity: Activity?, sliderAdView: SliderAdView, ad: AdConfig, cliUbid: String, width: Int, height: Int){
    activity?.let {
        sliderAdView.sliderController.showVideoSlider(
            it,
            ad as VideoAd,
            cliUbid,
            width,
            height,
            sliderAdView.coordinates,
            sliderAdView.placementId,
            sliderAdView.zIndex,
            sliderAdView.adClickedListener,
            sliderAdView.onViewLoadListener,
            sliderAdView.onActionListener
        )
    }
}
