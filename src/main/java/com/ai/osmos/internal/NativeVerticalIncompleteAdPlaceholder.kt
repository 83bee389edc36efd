/*
 * Adds the hidden placeholder to a NativeAdVerticalView using the given context, from a suspend
 * entry point.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdVerticalView

internal class NativeVerticalIncompleteAdPlaceholder(
    private val adView: NativeAdVerticalView,
    private val context: Context,
) {
    suspend fun invoke() {
        adView.addHiddenPlaceholder(context)
    }
}
