/*
 * Passes each loaded ad and its cliUbid to the owner's current viewLoadListener, if there is one.
 */
package com.ai.osmos.internal

internal class LoadedAdForwarder(
    private val owner: BannerAdViewComposeImpl,
) : (Map<String, Any>, String) -> Unit {

    override fun invoke(loadedAd: Map<String, Any>, cliUbid: String) {
        owner.viewLoadListener?.invoke(loadedAd, cliUbid)
    }
}
