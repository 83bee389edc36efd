package com.ai.osmos.internal

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.ai.osmos.ads.renderer.loaders.ImageLoader

internal class ImageLoadCoroutine(
    private val imageView: ImageView,
    private val drawable: Drawable,
    private val onSizeReady: ResizeLambda?,
    private val renderParams: AdSessionWrapper?,
    private val imageLoader: ImageLoader,
    private val trackImpression: Boolean?,
    private val imageAd: ImageAd,
    private val trackingKey: String,
    private val onComplete: ((Map<String, Any>) -> Unit)?
) {

    fun execute() {
        imageView.setImageDrawable(drawable)
        // Intrinsic sizes are -1 when the drawable has none.
        onSizeReady?.invoke(drawable.intrinsicWidth, drawable.intrinsicHeight)
        if (renderParams != null) {
            ImageLoader.startSession(imageLoader, imageView, trackImpression ?: false)
        }
        // This runs only for an explicit false, so null skips it, though the session above treats
        // null as false.
        if (trackImpression == false) {
            ImageLoader.attachPreDrawLoader(imageLoader, imageAd, imageView, trackingKey, onComplete, renderParams)
        }
    }

}
