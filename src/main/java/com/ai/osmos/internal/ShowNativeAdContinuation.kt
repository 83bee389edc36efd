package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdView

/**
 * Showing only adds a hidden placeholder using the given context.
 */
internal suspend fun NativeAdView.showNativeAd(context: Context) {
    addHiddenPlaceholder(context)
}
