/*
 * Builds a new AdTracker on each call, using the view's coroutine scope and config together with
 * the given context.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView

internal class AdTrackerFactory(
    private val baseAdView: BaseAdView,
    private val context: Context
) : () -> AdTracker {
    
    override fun invoke(): AdTracker {
        return AdTracker(
            coroutineScope = baseAdView.coroutineScope,
            config = baseAdView.config,
            context = context
        )
    }
}
