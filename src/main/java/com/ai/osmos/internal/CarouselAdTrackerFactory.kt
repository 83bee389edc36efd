package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.CarouselAdView

internal class CarouselAdTrackerFactory(
    private val carouselView: CarouselAdView,
    private val context: Context
) : () -> AdTracker {
    /**
     * Each call builds a new manager that shares the carousel's coroutine scope and config.
     */
    override fun invoke(): AdTracker = AdTracker(
        carouselView.coroutineScope,
        carouselView.config,
        context,
    )
}
