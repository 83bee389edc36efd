package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView

internal class InterstitialViewFactory(
    private val view: InterstitialAdView,
    private val context: Context
) : () -> AdRequestManager {
    /**
     * Each call builds a new AdRequestManager that shares the view's coroutine scope and config.
     */
    override fun invoke(): AdRequestManager {
        return AdRequestManager(view.coroutineScope, view.config, context)
    }
}
