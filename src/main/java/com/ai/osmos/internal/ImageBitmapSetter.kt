package com.ai.osmos.internal

import android.graphics.Bitmap
import android.widget.ImageView
import com.ai.osmos.ads.renderer.loaders.ImageLoader

internal class ImageBitmapSetter(
    private val imageView: ImageView,
    private val bitmap: Bitmap,
    private val onSizeReady: PopupResizeCallback?,
    private val omidSession: AdSessionWrapper?,
    private val imageLoader: ImageLoader,
    private val autoStart: Boolean?,
    private val imageAd: ImageAd,
    private val cliUbid: String,
    private val onClick: ((Map<String, Any>) -> Unit)?,
) {
    operator fun invoke() {
        imageView.setImageBitmap(bitmap)
        // Reports the bitmap's pixel size, not the view's laid-out size.
        onSizeReady?.invoke(bitmap.getWidth(), bitmap.getHeight())
        if (omidSession != null) {
            // A session starts only when an OMID session is present; null autoStart counts as false here.
            ImageLoader.startSession(imageLoader, imageView, autoStart ?: false)
        }
        if (!autoStart!!) {
            // The impression listener is attached only when autoStart is false.
            ImageLoader.attachImpressionListener(imageLoader, imageAd, imageView, cliUbid, onClick, omidSession)
        }
    }
}
