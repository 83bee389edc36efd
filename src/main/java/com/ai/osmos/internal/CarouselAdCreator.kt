package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.CarouselAdView

class CarouselAdCreator(
    private val carouselView: CarouselAdView,
    private val context: Context
) : () -> AdRequestManager {
    /**
     * Each call builds a new manager that shares the carousel's coroutine scope and config2.
     */
    override fun invoke(): AdRequestManager = AdRequestManager(
        carouselView.coroutineScope,
        carouselView.config2,
        context,
    )
}
