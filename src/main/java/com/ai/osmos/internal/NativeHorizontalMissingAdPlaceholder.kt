/*
 * Calling run adds a hidden placeholder to the stored horizontal native view, using the stored
 * context.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdHorizontalView

class NativeHorizontalMissingAdPlaceholder (
    private val view: NativeAdHorizontalView,
    private val context: Context
) {
    suspend fun run() {
        view.addHiddenPlaceholder(context)
    }
}
