package com.ai.osmos.internal

/**
 * Lambda forwarding click to listener (callbacks)
 */
internal class MapCallbackLambda(
    private val owner: BannerAdViewComposeImpl
) : (Map<String, Any?>) -> Unit {
    /**
     * Reads the listener at click time, so a later assignment takes effect; does nothing when it
     * is null.
     */
    override fun invoke(it: Map<String, Any?>) {
        owner.adClickListener?.invoke(it)
    }
}
