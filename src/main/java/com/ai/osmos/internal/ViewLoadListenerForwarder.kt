package com.ai.osmos.internal

/**
 * Forwards a loaded ad to the owner's view load listener.
 */
internal class ViewLoadListenerForwarder(
    private val owner: BannerAdViewComposeImpl
) : (Map<String, Any?>, String) -> Unit {
    override fun invoke(loadedAd: Map<String, Any?>, cliUbid: String) {
        // Reads the listener at call time; does nothing when it is null.
        owner.viewLoadListener?.invoke(loadedAd, cliUbid)
    }
}
