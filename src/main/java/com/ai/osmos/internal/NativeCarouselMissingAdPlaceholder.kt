/*
 * Adds a hidden placeholder to the native ad carousel, using the stored context, when run is
 * called.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdCarouselView

internal class NativeCarouselMissingAdPlaceholder(
    private val carouselView: NativeAdCarouselView,
    private val context: Context
) {
    fun run() {
        carouselView.addHiddenPlaceholder(context)
    }
}
