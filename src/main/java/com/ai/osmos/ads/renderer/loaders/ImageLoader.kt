/*
 * Loads ad images into ImageViews on the IO dispatcher and manages the OMID session tied to each
 * image. loadImage stores the session and passes the loader itself to fetchImage. The companion
 * helpers startSession, attachImpressionListener and handleClick read and change the loader's
 * shared fields (omidSession, lifecycleObserver, loadCallback, errorCallback, isPipAd). release
 * finishes the session, removes it from OmidSessionCache and unhooks the lifecycle observer.
 * Errors go through reportError to errorCallback when one is set.
 */
package com.ai.osmos.ads.renderer.loaders

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.ApiErrorException
import com.ai.osmos.internal.AdMappers
import com.ai.osmos.internal.AdSessionWrapper
import com.ai.osmos.internal.ErrorCode
import com.ai.osmos.internal.ImageAd
import com.ai.osmos.internal.ImageAdCallbackAdapter
import com.ai.osmos.internal.fetchImage
import com.ai.osmos.internal.fetchImageUrl
import com.ai.osmos.internal.ImpressionPreDrawListener
import com.ai.osmos.internal.OmidSessionCache
import com.ai.osmos.internal.PreDrawDetachListener
import com.ai.osmos.internal.PopupResizeCallback
import com.ai.osmos.utils.error.ErrorCallback
import com.iab.omid.library.osmosai.adsession.media.InteractionType
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ImageLoader(
    val coroutineScope: CoroutineScope,
    val adTracker: AdTracker
) {
    /**
     * Receives every error passed to reportError; while null, reported errors are dropped.
     */
    var errorCallback: ErrorCallback? = null
    /**
     * Set by loadImage and read by startSession and handleClick; release finishes it and then
     * clears it.
     */
    var omidSession: AdSessionWrapper? = null
    /**
     * Set only by startSession, and only when the view's context is a LifecycleOwner.
     */
    var lifecycleObserver: ImageLifecycleObserver? = null
    var loadCallback: ImageAdCallbackAdapter? = null
    // A slider's view takes taps and drags itself, so its image gets no click listener.
    var isPipAd = false

    /**
     * The session is stored before the coroutine is launched, so it is already in place when the
     * fetch runs; a null elements.value gives a null lowerUrl as well.
     */
    fun loadImage(imageAd: ImageAd, imageView: ImageView, cliUbid: String, autoStart: Boolean?, session: AdSessionWrapper? = null, onClick: ((Map<String, Any>) -> Unit)? = null, onSizeReady: PopupResizeCallback? = null) {
        val url = imageAd.elements.value
        // Locale.ROOT makes the lowercasing independent of the device locale, so, for example, "I"
        // never becomes a dotless "ı" under a Turkish locale.
        val lowerUrl = url?.lowercase(Locale.ROOT)
        omidSession = session
        coroutineScope.launch(Dispatchers.IO) { fetchImage(url, lowerUrl, this@ImageLoader, imageView, onSizeReady, session, autoStart, imageAd, cliUbid, onClick) }
    }

    fun loadImageFromUrl(imageUrl: String, imageView: ImageView) {
        val lowerUrl = imageUrl.lowercase(Locale.ROOT)
        // Unlike loadImage, no session, click handler or size callback is passed.
        coroutineScope.launch(Dispatchers.IO) { fetchImageUrl(imageUrl, lowerUrl, this@ImageLoader, imageView) }
    }

    fun release() {
        // This is cleared outside the try, so it is dropped even if finishing the session throws;
        // a throw there leaves the later fields uncleared.
        loadCallback = null
        try {
            omidSession?.let { session -> session.finish(); OmidSessionCache.instance.removeSession(session) }
            omidSession = null
            lifecycleObserver?.errorCallback = null
            lifecycleObserver?.session = null
            lifecycleObserver = null
        } catch (e: Exception) { reportError("Error cleaning up OMID session", ErrorCode.UNKNOWN, e) }
    }
    
    /**
     * Wraps the code and message in an ApiErrorException and forwards that exception's own fields.
     */
    fun reportError(message: String, code: ErrorCode, exception: Exception?) { val err = ApiErrorException(code.value, message, exception); errorCallback?.onError(err.errorCode, err.errorMessage, err) }
    fun setClickListener(imageView: ImageView, imageAd: ImageAd, cliUbid: String, onClick: ((Map<String, Any>) -> Unit)?) { imageView.setOnClickListener { handleClick(this, onClick, imageAd, cliUbid, it) } }

    companion object {
        /**
         * The OMID click interaction is sent first, then the host callback gets the ad as a map,
         * then click tracking runs with the third-party trackers.
         */
        fun handleClick(loader: ImageLoader, onClick: ((Map<String, Any>) -> Unit)?, imageAd: ImageAd, cliUbid: String, view: View) {
            loader.omidSession?.sendUserInteraction(InteractionType.CLICK)
            @Suppress("UNCHECKED_CAST")
            onClick?.invoke(AdMappers.adItemToMap(imageAd) as Map<String, Any>)
            loader.adTracker.launchClickTracking(imageAd.uclid, cliUbid, imageAd.elements.thirdPartyClickTrackers)
        }

        fun startSession(loader: ImageLoader, imageView: ImageView, autoStart: Boolean) {
            // When autoStart is true, no session is started and no lifecycle observer is added.
            if (autoStart) return
            loader.omidSession?.let { session ->
                try {
                    // The session is marked as not finished before the view is registered and the
                    // session is started.
                    session.finished = false
                    session.registerAdView(imageView)
                    session.start()
                    (imageView.context as? LifecycleOwner)?.let {
                        // The observer captures the current errorCallback; assigning
                        // loader.errorCallback later does not reach it.
                        val observer = ImageLifecycleObserver(session, loader.errorCallback)
                        loader.lifecycleObserver = observer
                        it.lifecycle.addObserver(observer)
                    }
                } catch (e: Exception) {
                    loader.reportError("Failed to start OMID session", ErrorCode.UNKNOWN, e)
                    // On failure the session is finished; a second failure during that cleanup is
                    // reported separately, so one attempt can report two errors.
                    try { loader.omidSession?.finish() } catch (cleanupEx: Exception) { loader.reportError("Error during session cleanup", ErrorCode.UNKNOWN, cleanupEx) }
                }
            }
        }

        fun attachImpressionListener(loader: ImageLoader, imageAd: ImageAd, imageView: ImageView, cliUbid: String, onClick: ((Map<String, Any>) -> Unit)?, session: AdSessionWrapper?) {
            // The load callback fires before the impression and detach listeners are attached.
            loader.loadCallback?.invoke(imageAd, cliUbid)
            // The two listeners reach each other through these holders
            val listenerRef = Ref.ObjectRef<ImpressionPreDrawListener?>()
            val detachRef = Ref.ObjectRef<View.OnAttachStateChangeListener?>()
            // The pre-draw listener gets detachRef while it is still empty; it is filled two lines
            // later.
            listenerRef.element = ImpressionPreDrawListener(imageView, loader, imageAd, cliUbid, session, detachRef)
            val detachListener = PreDrawDetachListener(listenerRef, imageView)
            detachRef.element = detachListener
            imageView.addOnAttachStateChangeListener(detachListener)
            imageView.viewTreeObserver.addOnPreDrawListener(listenerRef.element)
            if (!loader.isPipAd) loader.setClickListener(imageView, imageAd, cliUbid, onClick)
        }

        fun createScaledImageView(context: Context, width: Int, height: Int, isPixels: Boolean): ImageView {
            // Example: 100 dp at density 2.0 gives 200 px; toInt truncates, so 101 dp at density
            // 1.5 gives 151 px, not 152.
            val finalWidth = if (!isPixels) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), context.resources?.displayMetrics).toInt() else width
            val finalHeight = if (!isPixels) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources?.displayMetrics).toInt() else height
            return ImageView(context).apply { layoutParams = FrameLayout.LayoutParams(finalWidth, finalHeight).apply { gravity = Gravity.CENTER }; scaleType = ImageView.ScaleType.FIT_CENTER }
        }

        fun createImageViewWithParams(context: Context, width: Int?, height: Int?): ImageView {
            // A null width fills the parent and a null height wraps the content; adjustViewBounds
            // lets the height follow the image's aspect ratio.
            val w = width ?: ViewGroup.LayoutParams.MATCH_PARENT
            val h = height ?: ViewGroup.LayoutParams.WRAP_CONTENT
            return ImageView(context).apply { adjustViewBounds = true; layoutParams = FrameLayout.LayoutParams(w, h).apply { gravity = Gravity.CENTER }; scaleType = ImageView.ScaleType.FIT_CENTER }
        }
    }
}
