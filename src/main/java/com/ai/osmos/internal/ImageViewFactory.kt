/*
 * Builds the ImageView for a Compose AndroidView. It creates a centered, full-size view and
 * publishes it through imageViewState. It then asks the shared loader to load the image ad into
 * the view with autoStart on.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.runtime.MutableState
import com.ai.osmos.compose.loaders.ImageLoaderCompose
import com.ai.osmos.utils.error.ErrorCallback

internal class ImageViewFactory(
    private val loader: ImageLoaderCompose,
    private val imageAd: ImageAd,
    private val cliUbid: String,
    private val errorCallback: ErrorCallback?,
    private val imageViewState: MutableState<ImageView?>
) : (Context) -> ImageView {
    override fun invoke(ctx: Context): ImageView {
        val imageView = ImageView(ctx)
        // The view is published before loading, so the state holds it even when loading throws.
        imageViewState.value = imageView
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        try {
            loader.imageLoader.loadImage(
                imageAd = imageAd,
                imageView = imageView,
                cliUbid = cliUbid,
                autoStart = true
            )
        } catch (e: Exception) {
            // A failed load is reported, and the empty view is still returned. With a null
            // errorCallback, the failure is silent.
            errorCallback?.onError("IMAGE_LOAD_FAILED", "Failed to load image: ${e.message}", e)
        }

        return imageView
    }
}
