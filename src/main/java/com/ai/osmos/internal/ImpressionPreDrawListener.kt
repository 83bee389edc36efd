/*
 * Fires the impression for an image ad the first time the image is seen on screen during a
 * pre-draw pass. Until then, each pass checks visibility and does nothing else. Once the image is
 * visible, the listener tracks the impression with the third-party trackers and sends OMID loaded,
 * then impression. It then removes itself and the attach listener held in the shared Ref, so it
 * fires only once. It returns true, so drawing always proceeds.
 */
package com.ai.osmos.internal

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.ai.osmos.ads.renderer.loaders.ImageLoader

import kotlin.jvm.internal.Ref

internal class ImpressionPreDrawListener(
    private val imageView: ImageView,
    private val loader: ImageLoader,
    private val ad: ImageAd,
    private val cliUbid: String,
    private val omidSession: AdSessionWrapper?,
    private val attachListenerRef: Ref.ObjectRef<View.OnAttachStateChangeListener?>
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (imageView.isViewVisibleOnScreen()) {
            loader.adTracker.trackImpression(
                ad.uclid,
                cliUbid,
                elements = ad.elements.thirdPartyImpressionTrackers
            )
            var handled = false

            try {
                omidSession?.sendLoaded(false)
            } catch (e: Exception) {
                loader.reportError("Failed to Fire OMID impression event", ErrorCode.UNKNOWN, e)
                handled = true
            }

            // The OMID impression is sent only if sendLoaded did not throw.
            if (!handled) {
                try {
                    omidSession?.sendImpression()
                } catch (e: Exception) {
                    loader.reportError("Failed to Fire OMID impression event", ErrorCode.UNKNOWN, e)
                }
            }

            imageView.viewTreeObserver.removeOnPreDrawListener(this)

            attachListenerRef.element?.let {
                imageView.removeOnAttachStateChangeListener(it)
            }
        }
        return true
    }
}
