package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.SliderAdView

/**
 * Each invoke builds a new AdTracker from the slider view's coroutine scope and config, tied to
 * the given activity.
 */
internal class SliderTrackerFactory(
    private val activity: Activity,
    private val adView: SliderAdView
) : () -> AdTracker {
    override fun invoke(): AdTracker {
        return if (activity.applicationContext != null) {
            AdTracker(
                adView.coroutineScope,
                adView.config,
                activity
            )
        } else {
            AdTracker(
                adView.coroutineScope,
                adView.config,
                activity
            )
        }
    }
}
