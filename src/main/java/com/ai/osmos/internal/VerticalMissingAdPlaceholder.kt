package com.ai.osmos.internal

import android.content.Context

import com.ai.osmos.ads.views.PDAAdVerticalView

/** Adds the hidden placeholder to a [PDAAdVerticalView]. */
internal class VerticalMissingAdPlaceholder(
    private val view: PDAAdVerticalView,
    private val context: Context,
) {
    /**
     * Adds only the hidden placeholder. No ad content is loaded here.
     */
    fun run() {
        view.addHiddenPlaceholder(context)
    }
}
