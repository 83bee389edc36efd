/*
 * Wraps a NativeAdView so a caller can add its hidden placeholder with the stored context.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdView

internal class NativeMissingAdPlaceholder(
    private val adView: NativeAdView,
    private val context: Context
) {
    fun add() {
        adView.addHiddenPlaceholder(context)
    }
}
