package com.ai.osmos.internal

import android.widget.ImageView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ai.osmos.compose.loaders.ImageLoaderCompose

/**
 * Lambda that checks visibility and fires impression tracking.
 */
internal class ImpressionCheckAction(
    private val isImageVisible: State<Boolean>,
    private val isImageLoaded: MutableState<Boolean>,
    private val impressionSent: MutableState<Boolean>,
    private val viewRef: State<ImageView?>,
    private val key: String,
    private val onImpression: ((Map<String, Any?>, String) -> Unit)?,
    private val imageAd: ImageAd,
    private val cliUbid: String,
    private val loader: ImageLoaderCompose
) : suspend () -> Unit {
    override suspend fun invoke() {
        val imageView = viewRef.value
        val isLoadedNow = isImageLoaded.value
        val isVisibleNow = isImageVisible.value

        // Nothing fires until the image is loaded and visible, the view exists, and this instance
        // has not already reported.
        if (!isLoadedNow || !isVisibleNow || impressionSent.value || imageView == null) return

        // Additional visibility check - ensure view has actual dimensions
        val hasValidDimensions = imageView.height * imageView.width > 0

        // CUSTOMIZE: Change impression requirements here
        val hasMinimumSize = imageView.height >= 50 // Minimum 50px tall

        // A view that is zero-sized or under 50px tall is not dropped; a later check can still
        // fire the impression.
        if (hasValidDimensions && hasMinimumSize) {
            val pendingImpressions = ImageLoaderCompose.pendingKeys
            // The shared pending set stops another instance with the same key from reporting a
            // second impression.
            if (pendingImpressions.contains(key)) return

            onImpression?.invoke(AdMappers.adItemToMap(imageAd), cliUbid)
            loader.adTracker.trackImpression(
                imageAd.uclid,
                cliUbid,
            )

            // Recorded in three places: local state, the shared entry, and the pending set that
            // later checks read.
            impressionSent.value = true
            ImageAdStateStore.updateEntry(key, tracked = true)
            pendingImpressions.add(key)
        }
    }
}
