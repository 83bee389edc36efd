package com.ai.osmos.internal

import com.iab.omid.library.osmosai.adsession.media.InteractionType

/**
 * Sends the OMID click for the PiP ad, then forwards the click
 */
internal class PipAdClickForwarder(
    private val controller: PipAdPresenter,
    private val onAdClicked: ((Map<String, Any?>) -> Unit)?
) : (Map<String, Any?>) -> Unit {
    /**
     * The OMID click is sent before forwarding, even when onAdClicked is null.
     */
    override fun invoke(adData: Map<String, Any?>) {
        controller.omidSession?.sendUserInteraction(InteractionType.CLICK)
        onAdClicked?.invoke(adData)
    }
}
