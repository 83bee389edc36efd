/*
 * Builds a new AdTracker on every call from the carousel view's coroutineScope and config together
 * with the stored context.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView

internal class MultiAdCarouselTrackerFactory(
    private val context: Context,
    private val carouselView: MultiAdCarouselView,
) : () -> AdTracker {

    override fun invoke(): AdTracker {
        val factory: () -> AdTracker = if (context.applicationContext != null) {
            { AdTracker(carouselView.coroutineScope, carouselView.config, context) }
        } else {
            { AdTracker(carouselView.coroutineScope, carouselView.config, context) }
        }
        // The chosen lambda runs at once, so each invoke returns a fresh tracker, not a factory.
        return factory()
    }
}
