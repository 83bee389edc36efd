package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdVerticalView

/**
 * Adds the hidden placeholder when the load fails
 */
internal suspend fun NativeAdVerticalView.addNativeVerticalLoadFailurePlaceholder(context: Context) {
    // Same as addNativeVerticalMissingAdPlaceholder: adds the hidden placeholder and does not suspend.
    this.addHiddenPlaceholder(context)
}
