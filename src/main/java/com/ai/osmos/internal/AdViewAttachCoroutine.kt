package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdVerticalView

/**
 * Coroutine view attach helper
 */
internal suspend fun NativeAdVerticalView.attachCoroutineView(context: Context) {
    // Adds the hidden placeholder; nothing in it suspends.
    this.addHiddenPlaceholder(context)
}
