package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.PIPAdView

internal class PipTrackerFactory (
    private val pipAdView: PIPAdView,
    private val activity: Activity
) : Function0<AdTracker> {
    /**
     * Builds a new AdTracker on each call from the view's scope and config.
     */
    override operator fun invoke(): AdTracker {
        return AdTracker(pipAdView.coroutineScope, pipAdView.config, activity)
    }
}
