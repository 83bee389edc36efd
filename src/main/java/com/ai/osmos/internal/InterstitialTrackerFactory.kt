/*
 * Creates a new AdTracker on each invoke, built from the interstitial view's coroutine scope and
 * config and the stored context.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView

internal class InterstitialTrackerFactory(
    private val view: InterstitialAdView,
    private val context: Context
) : () -> AdTracker {
    override fun invoke(): AdTracker {
        return AdTracker(view.coroutineScope, view.config, context)
    }
}
