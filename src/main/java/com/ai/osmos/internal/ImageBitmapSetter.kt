package com.ai.osmos.internal

import android.graphics.Bitmap
import android.widget.ImageView
import com.ai.osmos.ads.renderer.loaders.ImageLoader

internal class ImageBitmapSetter(
    private val view: ImageView,
    private val bitmap: Bitmap,
    private val sizeCallback: ResizeLambda?,
    private val adData: AdSessionWrapper?,
    private val imageLoader: ImageLoader,
    private val useCache: Boolean?,
    private val binding: ImageAd,
    private val placement: String,
    private val onLoaded: ((Map<String, Any>) -> Unit)?,
) {
    operator fun invoke() {
        view.setImageBitmap(bitmap)
        // Reports the bitmap's pixel size, not the view's laid-out size.
        sizeCallback?.invoke(bitmap.getWidth(), bitmap.getHeight())
        if (adData != null) {
            // A session starts only when ad data is present; null useCache counts as false here.
            ImageLoader.startSession(imageLoader, view, useCache ?: false)
        }
        if (!useCache!!) {
            // The pre-draw loader is attached only when caching is off.
            ImageLoader.attachPreDrawLoader(imageLoader, binding, view, placement, onLoaded, adData)
        }
    }
}
