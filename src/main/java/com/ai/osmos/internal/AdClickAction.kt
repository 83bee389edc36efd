/*
 * Runs an image ad click: the optional callback gets the ad as a map, then the click is tracked.
 */
package com.ai.osmos.internal

import com.ai.osmos.compose.loaders.ImageLoaderCompose

// Ad click lambda: invokes callback then tracks click
internal class AdClickAction(
    private val onClick: ((Map<String, Any?>) -> Unit)?,
    private val adData: ImageAd,
    private val loader: ImageLoaderCompose,
    private val cliUbid: String
) : () -> Unit {
    override fun invoke() {
        onClick?.invoke(AdMappers.adItemToMap(adData))
        // Tracking runs even when onClick is null.
        loader.adTracker.trackAdClick(adData.uclid, cliUbid)
    }
}
