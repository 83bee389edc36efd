package com.ai.osmos.internal

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Builds PDA ad containers with click and visibility-impression listeners. It keeps every
 * container and pre-draw listener so releaseViews can detach them later.
 */
internal class PdaAdController(
        coroutineScope: CoroutineScope,
        private val adTracker: AdTracker,
        config: AdsConfig
) {

    internal val viewFactory = PdaAdViewFactory(coroutineScope,adTracker, config)
    internal var errorCallback: ErrorCallback? = null

    // Track all created ad views and listeners for proper cleanup
    private val layouts = mutableListOf<FrameLayout>()
    /**
     * Keyed by container so a fired impression can remove its own listener, and releaseViews can
     * remove whatever is left.
     */
    private val preDrawListeners = mutableMapOf<FrameLayout, ViewTreeObserver.OnPreDrawListener>()

    /**
     * Creates a native ad view for a product display ad. Handles impressions,
     * click tracking, and view load tracking automatically.
     *
     * @param context Android context for creating views
     * @param pdaAd Product display ad to render
     * @param adType Type of ad layout to display
     * @param cliUbid Client unique ID for the user
     * @param onAdClick Callback invoked when ad is clicked
     * @param onViewLoad Callback invoked when ad view is loaded (at 50% viewport visibility)
     */
    fun renderAd(
            context: Context,
            cliUbid: String,
            pdaAd: PdaAd,
            adType: NativeAdStyle,
            adWidthDp: Int,
            adHeightDp: Int?,
            pdaAdCustomStyle: PDAAdCustomStyle,
            adLabel: String?,
            adLabelGravity: Int?,
            tagIndicatorView: View?,
            onAdClick: ((adData: Map<String, Any?>, viewId: Any?, clickPayload: Any?) -> Unit)?,
            onViewLoad: ((adData: Map<String, Any?>, cliUbid: String) -> Unit)?,
            onItemClick: ((productData: Map<String, Any?>) -> Unit)?,
            onVideoEvent: ((adData: Map<String, Any?>, action: VideoActionType?, time: Float?, extra: Int?) -> Unit)?
    ): FrameLayout {

        // Any failure is reported through errorCallback and an empty FrameLayout is returned, so
        // the caller always gets a view.
        try {
            // Tracked before the ad view is built, so it stays in layouts until releaseViews even
            // if building throws.
            val container = FrameLayout(context)

            // Track the container for cleanup
            layouts.add(container)

            // Create and attach ad view
            when (adType) {
                NativeAdStyle.VERTICAL -> {
                    val adView =
                            viewFactory.createVerticalAdView(
                                    context = context,
                                    pdaAdData = pdaAd,
                                    adWidthDp = adWidthDp,
                                    adHeightDp = adHeightDp,
                                    customStyle = pdaAdCustomStyle,
                                    adLabel = adLabel,
                                    adLabelGravity = adLabelGravity,
                                    tagIndicatorView = tagIndicatorView,
                                    onViewLoad = onViewLoad,
                                    onItemClick = onItemClick,
                                    onAdClick = onAdClick,
                                    onVideoEvent = onVideoEvent
                            )
                    container.addView(adView)
                }
                NativeAdStyle.HORIZONTAL -> {
                    val adView =
                            viewFactory.createHorizontalAdView(
                                    context = context,
                                    pdaAdData = pdaAd,
                                    adWidthDp = adWidthDp,
                                    adHeightDp = adHeightDp,
                                    customStyle = pdaAdCustomStyle,
                                    adLabel = adLabel,
                                    adLabelGravity = adLabelGravity,
                                    tagIndicatorView = tagIndicatorView,
                                    onViewLoad = onViewLoad,
                                    onItemClick = onItemClick,
                                    onAdClick = onAdClick,
                                    onVideoEvent = onVideoEvent
                            )
                    container.addView(adView)
                }
            }

            // Both listeners go on the outer container, so clicks and visibility are measured on
            // the wrapper rather than the inner ad view.
            setClickListener(container, pdaAd, cliUbid, onAdClick)
            setViewLoadListener(container, pdaAd, cliUbid, onViewLoad)
            return container
        } catch (e: Exception) {
            reportError("Failed to render PDA ad view", e)
            return FrameLayout(context)
        }
    }

    /**
     * Detaches pending listeners, empties the tracked containers, drops errorCallback and destroys
     * the factory. Every failure is swallowed, so cleanup never throws into the host app.
     * Containers created earlier are no longer tracked afterwards.
     */
    fun releaseViews() {
        try {
            // Remove all registered pre-draw listeners
            preDrawListeners.forEach { (view, listener) ->
                try {
                    view.viewTreeObserver.removeOnPreDrawListener(listener)
                } catch (e: Exception) {
                    // Silently ignore - view might already be detached
                }
            }
            preDrawListeners.clear()

            // Remove all child views from the ad containers
            layouts.forEach { view ->
                try {
                    view.removeAllViews()
                } catch (e: Exception) {
                    // Silently ignore - views might already be removed
                }
            }
            layouts.clear()
            // Clear sub-renderers’ references
            errorCallback = null
            viewFactory.destroy()

            // SDK cleanup should not surface errors to publisher app
        } catch (e: Exception) {
            // Silently ignore cleanup errors
        }
    }

    private fun setViewLoadListener(
            container: FrameLayout,
            pdaAd: PdaAd,
            cliUbid: String,
            onViewLoad: ((adData: Map<String, Any?>, cliUbid: String) -> Unit)?
    ) {
        try {
            // OnPreDrawListener fires immediately on first pre-draw if already visible
            val listenerRef = Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>()
            // A lambda cannot refer to itself, so the listener reaches itself through listenerRef,
            // which is filled in below, before it is registered.
            val preDrawListener =
                    ViewTreeObserver.OnPreDrawListener {
                        // A SAM lambda has no receiver of its own, so `this` is the
                        // PdaAdController.
                        checkViewportImpression(
                                container,
                                onViewLoad,
                                pdaAd,
                                cliUbid,
                                this,
                                listenerRef
                        )
                    }

            // Store listener reference for cleanup in releaseViews()
            listenerRef.element = preDrawListener
            // Stored before it is added to the observer, so releaseViews can always find it.
            preDrawListeners[container] = preDrawListener

            container.viewTreeObserver.addOnPreDrawListener(listenerRef.element)
        } catch (e: Exception) {
            reportError("Failed to set view load listener", e)
        }
    }

    private fun setClickListener(
            container: FrameLayout,
            pdaAd: PdaAd,
            cliUbid: String,
            onAdClick: ((adData: Map<String, Any?>, viewId: Any?, clickPayload: Any?) -> Unit)?
    ) {
        try {
            // Passes this controller so the companion helper can reach adTracker and reportError.
            container.setOnClickListener { view -> handleAdClick(onAdClick, pdaAd, this, cliUbid, view) }
        } catch (e: Exception) {
            reportError("Failed to set ad click listener", e)
        }
    }

    /**
     * Every failure is reported as PARSING_ERROR with the exception text appended, for example
     * "Failed to set ad click listener: Unknown error" when the message is null. Does nothing
     * while errorCallback is null.
     */
    private fun reportError(message: String, exception: Exception) {
        val error =
                ApiErrorException(
                        ErrorCode.PARSING_ERROR,
                        "$message: ${exception.message ?: "Unknown error"}",
                        exception
                )
        errorCallback?.onError(error.errorCode, error.errorMessage, error)
    }

    companion object {
        /**
         * Helper method to handle ad click events. Invokes callback and fires click beacons.
         */
        private fun handleAdClick(
                onAdClick: ((adData: Map<String, Any?>, viewId: Any?, clickPayload: Any?) -> Unit)?,
                pdaAd: PdaAd,
                controller: PdaAdController,
                cliUbid: String,
                view: View
        ) {
            // Invoke click callback
            try {
                // The publisher callback runs first. If it throws, the click beacons are not sent.
                onAdClick?.invoke(AdMappers.productListAdToMap(pdaAd), null, pdaAd.elements.destinationUrl)
            } catch (e: Exception) {
                controller.reportError("Failed to handle ad click event", e)
                return
            }

            // Track event
            try {
                // Ads with an empty uclid send no click beacons.
                if (pdaAd.uclid.isNotEmpty()) {
                    controller.adTracker.launchClickTracking(pdaAd.uclid, cliUbid, pdaAd.elements.thirdPartyClickTrackers)
                }
            } catch (e: Exception) {
                controller.reportError("Failed to handle ad click event", e)
            }
        }

        /** Checks if at least 50% of the container meets the viewport impression criteria. */
        private fun checkViewportImpression(
                container: FrameLayout,
                onViewLoad: ((adData: Map<String, Any?>, cliUbid: String) -> Unit)?,
                pdaAd: PdaAd,
                cliUbid: String,
                controller: PdaAdController,
                preDrawListenerRef: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>
        ): Boolean {
            try {
                // While the container is not visible, nothing happens and the listener stays for
                // the next pre-draw. Once it is visible, onViewLoad and the impression fire once,
                // and the listener removes itself.
                if (container.isViewVisibleOnScreen()) {
                    onViewLoad?.invoke(AdMappers.productListAdToMap(pdaAd), cliUbid)
                    if (pdaAd.uclid.isNotEmpty()) {
                        controller.adTracker.trackImpression(
                                pdaAd.uclid,
                                cliUbid,
                                0,
                                pdaAd.elements.thirdPartyImpressionTrackers
                        )
                    }

                    // Remove listener immediately after the impression trigger
                    container.viewTreeObserver.removeOnPreDrawListener(preDrawListenerRef.element)
                    controller.preDrawListeners.remove(container)
                }
            } catch (e: Exception) {
                // A failure also removes the listener, so the check is not retried on every frame
                // and no impression is sent for this container.
                controller.reportError(
                        message = "Error in 50% viewport impression tracking",
                        exception = e
                )
                // Remove failed listener to prevent infinite retry loop
                container.viewTreeObserver.removeOnPreDrawListener(preDrawListenerRef.element)
                controller.preDrawListeners.remove(container)
            }

            // Always true, so the current draw is never cancelled.
            return true
        }
    }
}
