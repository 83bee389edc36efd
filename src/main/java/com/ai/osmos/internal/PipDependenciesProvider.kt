package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.PIPAdView

class PipDependenciesProvider (
    private val pipAdView: PIPAdView,
    private val activity: Activity
) : Function0<Any> {
    /**
     * Builds a new AdRequestManager on each call from the view's scope and config.
     */
    override operator fun invoke(): Any {
        return AdRequestManager(pipAdView.coroutineScope, pipAdView.config, activity)
    }
}
