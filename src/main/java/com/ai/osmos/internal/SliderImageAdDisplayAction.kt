package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.SliderAdView
import kotlinx.coroutines.CoroutineScope

internal class SliderImageAdDisplayAction(
    private val height: Int,
    private val width: Int,
    private val hostActivity: Activity?,
    private val sliderView: SliderAdView,
    private val ad: AdConfig,
    private val cliUbid: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no host activity nothing is shown and the call returns quietly.
        hostActivity?.let {
            // The height is only passed on when the slider has a height set.
            val shownHeight = if (sliderView.height != null) height else null
            // The ad must be an ImageAd; any other AdConfig throws ClassCastException here, and it
            // is not caught.
            sliderView.sliderController.showImageSlider(
                it,
                ad as ImageAd,
                cliUbid,
                width,
                shownHeight,
                sliderView.coordinates,
                sliderView.placementId,
                sliderView.zIndex,
                sliderView.adClickedListener,
                sliderView.onActionListener
            )
            // Told once the slider is shown, with the ad's own cliUbid, as the video slider does.
            sliderView.onViewLoadListener?.invoke(AdMappers.adItemToMap(ad), ad.id.toString())
        }
    }
}
