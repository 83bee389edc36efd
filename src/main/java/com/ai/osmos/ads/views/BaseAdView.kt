package com.ai.osmos.ads.views

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ai.osmos.internal.AdConfig
import com.ai.osmos.internal.AdExceptionHandler
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.AdTrackerFactory
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.InitFlags
import com.ai.osmos.internal.ViewportResult
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * Base class for all ad views
 *
 * Provides common listeners and lifecycle management for ad views.
 *
 * @param context Context used to create the view
 * @param attributeSet XML layout attributes
 * @property config Configuration container for ad view parameters
 */
abstract class BaseAdView internal constructor(
    context: Context,
    attributeSet: AttributeSet?,
    internal val config: AdsConfig
) : FrameLayout(context, attributeSet) {
    internal val adTracker: AdTracker by lazy(AdTrackerFactory(this, context))

    // Lifecycle management
    private val job = SupervisorJob()
    /**
     * The SupervisorJob keeps one failed child from cancelling its siblings. Children start on
     * Main unless they name another dispatcher.
     */
    val coroutineScope =
        CoroutineScope(Dispatchers.Main + job + AdExceptionHandler(CoroutineExceptionHandler.Key, this))

    @Volatile
    var adClickedListener: ((Map<String, Any?>) -> Unit)? = null
    var onViewLoadListener: ((Map<String, Any?>, String) -> Unit)? = null
    var onActionListener: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)? =
        null

    @Volatile
    var itemClickedListener: ((Map<String, Any?>, Map<String, Any?>, String) -> Unit)? =
        null

    @JvmField
    @Volatile
    var errorCallback: ErrorCallback? = null


    companion object {
        private const val LOG_ERROR_CLEANING_RESOURCES = "BaseAdView Error during cleanup"

        /**
         * Only the version segment is lower-cased; the rest of the prefix must already be lower
         * case. For example "osmos_sdk/image/V2/x" matches, "OSMOS_SDK/image/v1/x" does not.
         */
        internal fun isImageCrt(crt: String): Boolean {
            // Lower-case the version segment so "/V1/" matches "/v1/"
            val normalized = crt.replace(Regex("/[Vv]\\d+/")) { it.value.lowercase() }
            // Only v1 and v2 are accepted; "osmos_sdk/image/v3/" returns false.
            return normalized.startsWith("osmos_sdk/image/v1/") || normalized.startsWith("osmos_sdk/image/v2/")
        }

        internal fun isVideoCrt(crt: String): Boolean {
            val normalized = crt.replace(Regex("/[Vv]\\d+/")) { it.value.lowercase() }
            return normalized.startsWith("osmos_sdk/video/v1/") || normalized.startsWith("osmos_sdk/video/v2/")
        }

        /** Clamps the size to the screen and the requested coordinates to the space left on screen. */
        internal fun buildViewport(
            height: Int,
            width: Int,
            requestedCoords: Coordinates?
        ): ViewportResult {
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels
            val safeWidth = minOf(width, screenWidth)
            val safeHeight = minOf(height, screenHeight)
            val maxX = (screenWidth - safeWidth).coerceAtLeast(0)
            val maxY = (screenHeight - safeHeight).coerceAtLeast(0)
            // The position is clamped so the box stays on screen. On a 1080-pixel-wide screen with
            // width 400, a requested x of 900 becomes 680.
            val finalX = requestedCoords?.x?.coerceIn(0, maxX)
            val finalY = requestedCoords?.y?.coerceIn(0, maxY)
            // True when width or height is equal to or larger than the screen, even when it was
            // not shrunk.
            val isModified = !(width < screenWidth && height < screenHeight)
            // The position is null unless coordinates were requested.
            val position = if (requestedCoords != null && finalX != null && finalY != null)
                Coordinates(finalX, finalY)
            else null

            return ViewportResult(
                finalWidth = safeWidth,
                finalHeight = safeHeight,
                coordinates = position,
                isClamped = isModified
            )
        }

        /** Contracts (width, height) down to fit [maxWidth]×[maxHeight] while preserving aspect ratio. */
        internal fun fitDimensions(
            contentWidth: Int,
            contentHeight: Int,
            maxWidth: Int,
            maxHeight: Int
        ): Pair<Int, Int> {
            // Content that already fits is returned unchanged; only content that overflows is
            // scaled.
            if (contentWidth <= maxWidth && contentHeight <= maxHeight) return Pair(contentWidth, contentHeight)
            val ratio = contentWidth.toFloat() / contentHeight

            return when {
                // Fits by width first, then by height if still too tall. For example, 1000x2000
                // into 800x600 (ratio 0.5) gives 800x1600, which is refit to 300x600.
                contentWidth > maxWidth && contentHeight > maxHeight -> {
                    Pair(maxWidth, (maxWidth / ratio).toInt()).let {
                        if (it.second > maxHeight) Pair((maxHeight * ratio).toInt(), maxHeight) else it
                    }
                }

                // Only the width overflows, so scaling by width keeps the height under its limit.
                // toInt truncates, so results round down.
                contentWidth > maxWidth -> Pair(maxWidth, (maxWidth / ratio).toInt())
                else -> Pair((maxHeight * ratio).toInt(), maxHeight)
            }
        }

        /** Returns the id, or an empty string when it is null. */
        internal fun idOrEmpty(config: AdConfig): String = config.id ?: ""
    }

    /** Thread-safe way to clear all listeners */
    fun clearListeners() {
        // All five listeners are cleared under the view's own monitor.
        synchronized(this) {
            adClickedListener = null
            onViewLoadListener = null
            onActionListener = null
            itemClickedListener = null
            errorCallback = null
        }
    }

    /** Registers listener for primary ad surface clicks; replaces any existing listener via [adClickedListener]. */
    @Suppress("UNCHECKED_CAST")
    fun setAdClickListener(listener: (clickUrl: Map<String, Any>) -> Unit) {
        adClickedListener = listener as (Map<String, Any?>) -> Unit
    }

    /** Registers listener for secondary-item clicks (drops any prior registration). */
    @Suppress("UNCHECKED_CAST")
    fun setAdItemClickListener(listener: (Map<String, Any>, Map<String, Any>, String?) -> Unit) {
        itemClickedListener = listener as (Map<String, Any?>, Map<String, Any?>, String) -> Unit
    }

    /** Registers the view load listener, replacing any previous one. */
    @Suppress("UNCHECKED_CAST")
    fun setViewLoadListener(listener: (adsData: Map<String, Any>, adView: String) -> Unit) {
        onViewLoadListener = listener as (Map<String, Any?>, String) -> Unit
    }

    /** Registers the action listener, replacing any previous one. */
    @Suppress("UNCHECKED_CAST")
    fun setActionListener(listener: (Map<String, Any>?, VideoActionType, Float?, Int?) -> Unit) {
        onActionListener = listener as (Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit
    }

    /** Registers the error callback, replacing any previous one. */
    fun setErrorCallback(callback: ErrorCallback) {
        errorCallback = callback
    }

    /** Clears the error callback (also done by [clearListeners]). */
    fun clearErrorCallback() {
        this.errorCallback = null

    }

    /**
     * With a LifecycleOwner context the job survives detach, and coroutines keep running.
     * Listeners are cleared in both cases.
     */
    override fun onDetachedFromWindow() {
        try {
            // Only cancel if the context is NOT a LifecycleOwner.
            if (context !is LifecycleOwner) {
                synchronized(job) {
                    if (job.isActive) {
                        try {
                            // Once the job is cancelled, later launches in coroutineScope start
                            // already cancelled.
                            job.cancelChildren()
                            job.cancel()
                        } catch (e: IllegalStateException) {
                            if (InitFlags.isInitialized) {
                                Log.d("OSMOS_SDK", "BaseAdView Job already cancelled during cleanup")
                            }
                        }
                    }
                }
            }

            clearListeners()
        } catch (e: Exception) {
            if (InitFlags.isInitialized) {
                Log.d("OSMOS_SDK", LOG_ERROR_CLEANING_RESOURCES)
            }
        } finally {
            // This runs in finally so View's own detach handling happens even if cleanup throws.
            super.onDetachedFromWindow()
        }
    }

    /**
     * Replaces the content with a hidden, centered placeholder containing an empty string.
     */
    internal fun addHiddenPlaceholder(context: Context) {
        // Clearing first leaves the placeholder as the only child.
        removeAllViews()
        val textView = TextView(context).apply {
            text = ""
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
            // GONE, so the placeholder takes no layout space.
            visibility = View.GONE
        }
        addView(textView)
    }

    internal fun isPdaCrt(crt: String): Boolean {
        val normalized = crt.replace(Regex("/[Vv]\\d+/")) { it.value.lowercase() }
        return normalized.startsWith("osmos_sdk/pda/v1/") || normalized.startsWith("osmos_sdk/pda/v2/")
    }

}
