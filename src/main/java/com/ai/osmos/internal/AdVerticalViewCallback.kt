package com.ai.osmos.internal

import com.ai.osmos.ads.views.PDAAdVerticalView

/**
 * Forwards its three arguments to the [PDAAdVerticalView.onAdClick] listener
 * registered on [adView], if one has been registered.
 */
internal class AdVerticalViewCallback(
    private val adView: PDAAdVerticalView
) : (Map<String, Any>, Map<String, Any>, String) -> Unit {

    override fun invoke(first: Map<String, Any>, second: Map<String, Any>, value: String) {
        // onAdClick is read on every call, so a listener set later is used. Nothing happens while
        // it is null.
        adView.onAdClick?.invoke(first, second, value)
    }
}
