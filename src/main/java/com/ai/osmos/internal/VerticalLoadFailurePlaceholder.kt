/*
 * Adds a hidden placeholder to the vertical view through its addHiddenPlaceholder, using the
 * supplied context.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.PDAAdVerticalView

internal class VerticalLoadFailurePlaceholder(
    private val verticalView: PDAAdVerticalView,
    private val context: Context
) {
    suspend operator fun invoke() {
        verticalView.addHiddenPlaceholder(context)
    }
}
