/*
 * Wraps a horizontal PDA view so that add() inserts its hidden placeholder using the given
 * context.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.PDAAdHorizontalView

internal class HorizontalNonPdaCrtPlaceholder(
    private val view: PDAAdHorizontalView,
    private val context: Context
) {

    fun add() {
        view.addHiddenPlaceholder(context)
    }

}
