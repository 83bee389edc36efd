/*
 * Shows a loaded drawable in an ImageView and reports its intrinsic size to the optional resize
 * callback. When an OMID session is given, it starts that session through ImageLoader.
 */
package com.ai.osmos.internal

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.ai.osmos.ads.renderer.loaders.ImageLoader

internal class GifDrawableSetter(
    private val imageView: ImageView,
    private val drawable: Drawable,
    private val onSizeReady: PopupResizeCallback?,
    private val omidSession: AdSessionWrapper?,
    private val imageLoader: ImageLoader,
    private val autoStart: Boolean?,
    private val imageAd: ImageAd,
    private val cliUbid: String,
    private val onClick: ((Map<String, Any>) -> Unit)?
) {

    fun execute() {
        imageView.setImageDrawable(drawable)
        onSizeReady?.invoke(drawable.intrinsicWidth, drawable.intrinsicHeight)
        if (omidSession != null) {
            ImageLoader.startSession(imageLoader, imageView, autoStart ?: false)
        }
        // A null autoStart counts as false when starting the session above, but it skips this
        // impression listener.
        if (autoStart == false) {
            ImageLoader.attachImpressionListener(imageLoader, imageAd, imageView, cliUbid, onClick, omidSession)
        }
    }

}
