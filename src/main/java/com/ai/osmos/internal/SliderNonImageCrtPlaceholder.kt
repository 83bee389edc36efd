/*
 * Adds a hidden placeholder to a SliderAdView, using the activity when there is one and the view's
 * own context otherwise.
 */
package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.SliderAdView

class SliderNonImageCrtPlaceholder(
    private val activity: Activity?,
    private val sliderAdView: SliderAdView
) {
    fun execute() {
        if (activity != null) {
            sliderAdView.addHiddenPlaceholder(activity)
        } else {
            sliderAdView.addHiddenPlaceholder(sliderAdView.context)
        }
    }
}
