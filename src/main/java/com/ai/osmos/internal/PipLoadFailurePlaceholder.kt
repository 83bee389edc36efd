/*
 * Adds a hidden placeholder to the PIPAdView, using the activity as context when given and the
 * view's own context otherwise.
 */
package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.PIPAdView

class PipLoadFailurePlaceholder(
    private val activity: Activity?,
    private val pipView: PIPAdView
) {
    fun attach() {
        activity?.let {
            pipView.addHiddenPlaceholder(it)
        } ?: pipView.addHiddenPlaceholder(pipView.context)
    }
}
