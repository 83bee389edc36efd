/*
 * Acts as a no-argument click callback for a video ad. It passes the ad's map to the optional
 * listener first, then records the click with the loader's tracker.
 */
package com.ai.osmos.internal

import com.ai.osmos.compose.loaders.VideoLoaderCompose

internal class AdClickHandler(
    private val clickListener: ((Map<String, Any>) -> Unit)?, private val ad: VideoAd,
    private val composeLoader: VideoLoaderCompose, private val cliUbid: String,
) : () -> Unit {
    override fun invoke() {
        @Suppress("UNCHECKED_CAST")
        clickListener?.invoke(AdMappers.adItemToMap(ad) as Map<String, Any>)
        composeLoader.adTracker.trackAdClick(ad.uclid, cliUbid)
    }
}
