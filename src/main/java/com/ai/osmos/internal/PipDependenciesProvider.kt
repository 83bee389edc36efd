package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.PIPAdView

internal class PipDependenciesProvider (
    private val pipAdView: PIPAdView,
    private val activity: Activity
) : Function0<AdRequestManager> {
    /**
     * Builds a new AdRequestManager on each call from the view's scope and config.
     */
    override operator fun invoke(): AdRequestManager {
        return AdRequestManager(pipAdView.coroutineScope, pipAdView.config, activity)
    }
}
