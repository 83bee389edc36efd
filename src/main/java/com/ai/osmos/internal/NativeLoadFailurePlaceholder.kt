package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdView

/**
 * Only adds a hidden placeholder using the given context.
 */
internal suspend fun NativeAdView.addNativeLoadFailurePlaceholder(context: Context) {
    addHiddenPlaceholder(context)
}
