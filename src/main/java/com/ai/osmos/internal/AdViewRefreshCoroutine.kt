package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdVerticalView

/**
 * Coroutine view refresh helper
 */
internal suspend fun NativeAdVerticalView.refreshCoroutineView(context: Context) {
    // Same as attachCoroutineView: adds the hidden placeholder and does not suspend.
    this.addHiddenPlaceholder(context)
}
