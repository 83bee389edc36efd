package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.CarouselAdView

internal class CarouselAdCreator(
    private val carouselView: CarouselAdView,
    private val context: Context
) : () -> AdRequestManager {
    /**
     * Each call builds a new manager that shares the carousel's coroutine scope and config.
     */
    override fun invoke(): AdRequestManager = AdRequestManager(
        carouselView.coroutineScope,
        carouselView.config,
        context,
    )
}
