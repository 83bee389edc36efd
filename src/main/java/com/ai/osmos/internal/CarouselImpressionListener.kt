package com.ai.osmos.internal

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.ai.osmos.ads.renderer.loaders.CarouselAdLoader
import kotlin.jvm.internal.Ref

/**
 * Helper class to track carousel ad impressions with visibility checking.
 */
internal class CarouselImpressionListener(
    private val layout: FrameLayout,
    private val loader: CarouselAdLoader,
    private val carouselAd: CarouselAd,
    private val cliUbid: String,
    private val hasVideo: Boolean,
    private val listenerRef: Ref.ObjectRef<View.OnAttachStateChangeListener?>
) : ViewTreeObserver.OnPreDrawListener {

    /**
     * Runs before every frame and always returns true so the frame is drawn. While the layout is
     * not visible the listener stays registered and checks again on the next frame.
     */
    override fun onPreDraw(): Boolean {
        if (layout.isViewVisibleOnScreen()) {
            loader.adTracker.trackImpression(carouselAd.uclid, cliUbid, elements = carouselAd.elements.thirdPartyImpressionTrackers)

            // Fire the OMID loaded and impression events on the shared session
            try {
                loader.sharedSession?.sendLoaded(hasVideo)
                loader.sharedSession?.sendImpression()
            } catch (e: Exception) {
                val msg = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Failed to fire carousel OMID impression: "))
                ApiErrorException("ERROR_UNKNOWN", msg, e)
            }

            // Remove the tree observer
            layout.viewTreeObserver.removeOnPreDrawListener(this)

            // Remove the attach state listener
            listenerRef.element?.let {
                // The detach backup is dropped too, so it won't try to remove this listener a
                // second time.
                layout.removeOnAttachStateChangeListener(it)
            }
        }
        return true
    }
}
