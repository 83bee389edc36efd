/*
 * Tracks impressions and clicks of native ads shown in FrameLayout containers, and owns the
 * factory that builds their views. attachPreDrawListener puts one self-removing pre-draw listener
 * on each container and keeps it in preDrawListeners. On the first pass where the container is
 * visible, it passes the ad map to the host listener and reports the impression through adTracker.
 * attachClickListener does the same for clicks, failures go through reportError to errorCallback,
 * and clear() undoes all of it.
 */
package com.ai.osmos.internal

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope

class AdImpressionManager internal constructor(
    coroutineScope: CoroutineScope,
    private val adTracker: AdTracker,
    config: AdsConfig
) {

    /**
     * Holds at most one pending listener per container; an entry leaves when its impression fires,
     * on error, or in clear().
     */
    private val preDrawListeners = mutableMapOf<FrameLayout?, ViewTreeObserver.OnPreDrawListener?>()
    internal val containers = mutableListOf<FrameLayout>()
    internal val nativeAdViewFactory = NativeAdViewFactory(
        coroutineScope,
        adTracker,
        config
    )
    /**
     * Renames the generated setter on the JVM so it does not clash with setErrorCallback, which
     * has the same signature.
     */
    @set:JvmName("assignErrorCallback")
    var errorCallback: ErrorCallback? = null

    /** Sets [errorCallback]; the views call it when the host gives a callback. */
    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    /** Drops the callback when the view is cleared. */
    fun clearReferences() {
        errorCallback = null
    }

    // Tracks the impression once the container is visible, then detaches the listener
    private fun onViewportImpression(
        container: FrameLayout,
        listener: ((Map<*, *>) -> Unit)?,
        ad: NativeAd,
        cliUbid: String,
        preDrawListener: ViewTreeObserver.OnPreDrawListener
    ): Boolean {
        try {
            // Until this passes, the listener stays attached and runs again on every pre-draw, so
            // each attachment reports at most one impression.
            if (container.isViewVisibleOnScreen()) {
                listener?.invoke(AdMappers.adItemToMap(ad))
                // A null uclid skips tracking, but the host listener has already run and the
                // listener is still removed.
                ad.uclid?.let { adTracker.trackImpression(it, cliUbid) }
                container.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                preDrawListeners.remove(container)
            }
        } catch (e: Exception) {
            reportError("Error in 50% viewport impression tracking: ${e.message}", e)
            // Detaching on error stops the same failure from being reported on every later frame.
            container.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            preDrawListeners.remove(container)
        }
        // Returning true lets the frame draw; false would cancel this draw pass.
        return true
    }

    private fun onAdClick(
        listener: ((Map<*, *>) -> Unit)?,
        ad: NativeAd,
        cliUbid: String,
        view: View
    ) {
        listener?.invoke(AdMappers.adItemToMap(ad))
        ad.uclid?.let { adTracker.trackAdClick(it, cliUbid) }
    }

    fun clear() {
        preDrawListeners.entries.removeAll(RemoveOnPreDrawListener)
        // ContainerCleaner returns true for each container, so the list ends up empty after every
        // container is reset.
        containers.removeAll(ContainerCleaner)
        nativeAdViewFactory.release()
        errorCallback = null
        nativeAdViewFactory.errorCallback = null
        nativeAdViewFactory.nativeAdComponents.clearListeners()
    }

    fun reportError(customMessage: String, e: Exception) {
        val error = ApiErrorException(
            "ERROR_UNKNOWN",
            customMessage,
            e
        )
        errorCallback?.onError(error.errorCode, error.errorMessage, error)
    }

    fun attachPreDrawListener(
        container: FrameLayout,
        ad: NativeAd,
        cliUbid: String,
        listener: ((Map<*, *>) -> Unit)?
    ) {
        try {
            // lateinit lets the lambda refer to itself, so onViewportImpression can remove it.
            lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                onViewportImpression(container, listener, ad, cliUbid, preDrawListener)
            }
            // A listener still pending for the same container is detached, as the map keeps one.
            preDrawListeners[container]?.let { container.viewTreeObserver.removeOnPreDrawListener(it) }
            preDrawListeners[container] = preDrawListener
            container.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        } catch (e: Exception) {
            reportError("Failed to set view load listener: ${e.message}", e)
        }
    }

    fun attachClickListener(
        container: FrameLayout,
        ad: NativeAd,
        cliUbid: String,
        listener: ((Map<*, *>) -> Unit)?
    ) {
        try {
            // A new click listener replaces the earlier one, so only the latest ad on a container
            // reports clicks.
            container.setOnClickListener { view ->
                onAdClick(listener, ad, cliUbid, view)
            }
        } catch (e: Exception) {
            reportError("Failed to set ad clicked listener: ${e.message}", e)
        }
    }
}
