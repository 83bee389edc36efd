/*
 * Adds a hidden placeholder to a slider view. It uses the given activity as context when present,
 * otherwise the view's own context.
 */
package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.SliderAdView

internal class SliderMissingAdPlaceholder(
    private val activity: Activity?,
    private val view: SliderAdView
) {
    suspend operator fun invoke() {
        if (activity != null) {
            view.addHiddenPlaceholder(activity)
        } else {
            view.addHiddenPlaceholder(view.context)
        }
    }
}
