package com.ai.osmos.internal

import android.util.Log
import com.ai.osmos.compose.loaders.VideoLoaderCompose

/**
 * Get or create ad state for a given key.
 */
internal fun VideoLoaderCompose.Companion.getOrCreate(key: String): VideoAdState {
    // An unknown key gets a fresh state, so every update registers the key in pendingPlayers.
    return pendingPlayers.getOrPut(key) { VideoAdState() }
}

/**
 * Update the flags of the state for a given key; a null value leaves that flag unchanged.
 */
internal fun VideoLoaderCompose.Companion.updateFlags(
    key: String,
    isVideoLoaded: Boolean? = null,
    hasTrackedImpression: Boolean? = null,
) {
    val state = getOrCreate(key)
    // Only null skips a flag; an explicit false clears it.
    isVideoLoaded?.let { state.isVideoLoaded = it }
    hasTrackedImpression?.let { state.hasTrackedImpression = it }
}

/**
 * Release all loader instances and player views and clear the cached state.
 */
internal fun VideoLoaderCompose.Companion.releaseAll() {
    try {
        // Instances are released before the maps are cleared.
        instances.forEach { instance ->
            instance.releaseAll()
        }
        
        // Release any remaining players
        playerViews.values.forEach { playerView ->
            try {
                // Per-view failures are ignored so one bad view does not stop the others.
                playerView.player = null
            } catch (ignored: Exception) {
                // ignore
            }
        }
        playerViews.clear()
        layouts.clear()
        pendingPlayers.clear()
        impressionKeys.clear()
    } catch (e: Exception) {
        val tag = "VideoLoaderCompose"
        val msg = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Error during cleanup: "))
        if (InitFlags.isInitialized) {
            Log.d(tag, msg)
        }
    }
}
