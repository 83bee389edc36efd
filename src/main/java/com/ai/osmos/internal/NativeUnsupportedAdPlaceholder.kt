/*
 * When attach is called, asks the NativeAdView to add a hidden placeholder built with the stored
 * context.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdView

internal class NativeUnsupportedAdPlaceholder(
    private val view: NativeAdView,
    private val context: Context
) {
    fun attach() {
        view.addHiddenPlaceholder(context)
    }
}
