package com.ai.osmos.internal

/**
 * Forwards a click to the owner's click listener.
 */
internal class AdClickListenerForwarder(
    private val owner: BannerAdViewComposeImpl
) : (Map<String, Any?>) -> Unit {
    /**
     * Reads the listener at click time, so a later assignment takes effect; does nothing when it
     * is null.
     */
    override fun invoke(adData: Map<String, Any?>) {
        owner.adClickListener?.invoke(adData)
    }
}
