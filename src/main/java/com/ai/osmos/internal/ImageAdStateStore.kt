/*
 * Reads and resets the per-key image ad state kept in the compose image loader's shared companion
 * maps.
 */
package com.ai.osmos.internal

import android.util.Log
import com.ai.osmos.compose.loaders.ImageLoaderCompose.Companion as ImageLoaderCache

object ImageAdStateStore {
    fun updateEntry(key: String, imageLoaded: Boolean? = null, tracked: Boolean? = null) {
        // A missing key gets a fresh ImageAdState, and a null argument leaves its flag unchanged,
        // so passing only tracked = true marks the impression alone.
        val state = ImageLoaderCache.stateByKey.getOrPut(key) { ImageAdState() }
        if (imageLoaded != null) {
            state.isImageLoaded = imageLoaded
        }
        if (tracked != null) {
            state.hasTrackedImpression = tracked
        }
    }

    fun clearCaches() {
        try {
            ImageLoaderCache.stateByKey.clear()
            ImageLoaderCache.pendingKeys.clear()
        } catch (e: Exception) {
            val tag = "ImageLoaderCompose"
            val message = ErrorMessages.buildErrorMessage(e, StringBuilder("Error during cleanup: "), tag, "tag", "message")
            if (InitFlags.isInitialized) {
                Log.d(tag, message)
            }
        }
    }
}
