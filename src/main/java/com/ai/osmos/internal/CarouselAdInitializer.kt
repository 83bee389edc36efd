package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdCarouselView

internal class CarouselAdInitializer(
    private val carouselView: NativeAdCarouselView,
    private val context: Context
) {
    /**
     * Adds the hidden placeholder to the carousel view using the stored context.
     */
    fun initialize() {
        carouselView.addHiddenPlaceholder(context)
    }
}
