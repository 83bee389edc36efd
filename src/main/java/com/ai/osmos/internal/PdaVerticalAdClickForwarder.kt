package com.ai.osmos.internal

import com.ai.osmos.ads.views.PDAAdVerticalView

/**
 * Forwards its three arguments to the [PDAAdVerticalView.adClickListener] listener
 * registered on [adView], if one has been registered.
 */
internal class PdaVerticalAdClickForwarder(
    private val adView: PDAAdVerticalView
) : (Map<String, Any?>, Any?, Any?) -> Unit {

    override fun invoke(adMap: Map<String, Any?>, itemMap: Any?, destinationUrl: Any?) {
        // adClickListener is read on every call, so a listener set later is used. Nothing happens while
        // it is null.
        adView.adClickListener?.invoke(adMap, itemMap, destinationUrl)
    }
}
