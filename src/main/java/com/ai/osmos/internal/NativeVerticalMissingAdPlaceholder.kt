package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdVerticalView

/**
 * Adds the hidden placeholder when there is no ad
 */
internal suspend fun NativeAdVerticalView.addNativeVerticalMissingAdPlaceholder(context: Context) {
    // Adds the hidden placeholder; nothing in it suspends.
    this.addHiddenPlaceholder(context)
}
