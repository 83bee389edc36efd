/*
 * Suspend wrapper that adds a hidden placeholder to a multi-ad carousel view. It does no thread
 * switching itself, so callers must already be on the main thread.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView

internal class MultiAdCarouselPlaceholderAction(
    private val view: MultiAdCarouselView,
    private val context: Context
) {
    suspend operator fun invoke() {
        view.addHiddenPlaceholder(context)
    }
}
