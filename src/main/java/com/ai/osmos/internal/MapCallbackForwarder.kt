/*
 * Passes clicked ad data to the owner's current adClickListener, and does nothing when none is
 * set.
 */
package com.ai.osmos.internal

internal class MapCallbackForwarder(
    private val owner: BannerAdViewComposeImpl,
) : (Map<String, Any>) -> Unit {

    override fun invoke(adData: Map<String, Any>) {
        owner.adClickListener?.invoke(adData)
    }
}
