/*
 * Adds a hidden placeholder to the slider view, built with the activity when one is given and with
 * the view's own context otherwise.
 */
package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.SliderAdView

internal suspend fun addSliderNonVideoCrtPlaceholder(activity: Activity?, sliderAdView: SliderAdView){
    if (activity != null) {
        sliderAdView.addHiddenPlaceholder(activity)
    } else {
        sliderAdView.addHiddenPlaceholder(sliderAdView.context)
    }
}
