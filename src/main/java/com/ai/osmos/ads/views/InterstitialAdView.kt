/*
 * Hosts an interstitial popup ad. The view owns an AdPopupController built on the base view's
 * coroutine scope and a tracker from a factory. A non-null error callback is passed down to the
 * controller, its image loader, its player controller and the tracker. The view then either starts
 * loading the ad data on the IO dispatcher or adds a hidden placeholder when the data map is
 * empty. On detach it dismisses the dialog, releases controller resources and drops every error
 * callback reference.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.InterstitialAdViewInterface
import com.ai.osmos.internal.AdPopupController
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.ErrorCode
import com.ai.osmos.internal.ExceptionMessages
import com.ai.osmos.internal.launchInterstitialAd
import com.ai.osmos.internal.InterstitialTrackerFactory
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InterstitialAdView internal constructor(
    context: Context,
    adData: Map<String, Any>,
    width: Int?,
    height: Int?,
    val margin: Int?,
    var position: Coordinates?,
    val clientUbid: String?,
    val duration: Int?,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback?,
    config: AdsConfig

) : BaseAdView(context, attrs,config), InterstitialAdViewInterface {

    /**
     * Declared lazy, but the controller below reads it at construction, so the factory runs while
     * this view is being built.
     */
    private val popupTracker: AdTracker by lazy(InterstitialTrackerFactory(this, context))

    /**
     * Uses coroutineScope from BaseAdView, so that scope must already exist when this property
     * initializes.
     */
    internal val controller = AdPopupController(coroutineScope, popupTracker)

    /** The requested size in dp; View's own width and height are the measured size. */
    internal val adWidth: Int? = width
    internal val adHeight: Int? = height


    init {

        // Callbacks are propagated only when one is given; otherwise each component keeps whatever
        // callback it already had.
        if (errorCallback != null) {
            this.errorCallback = errorCallback
            popupTracker.errorCallback = errorCallback
            controller.errorCallback = errorCallback
            controller.imageLoader.errorCallback = errorCallback
            controller.playerController.errorCallback = errorCallback
        }

        // An empty map yields a hidden placeholder instead of a load.
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            this.addHiddenPlaceholder(context)
        }
    }


    private fun release() {
        try {
            // The dialog is dismissed before its reference is cleared. Cleanup errors go through
            // the controller with ErrorCode.UNKNOWN.
            controller.dialog?.dismiss()
            controller.dialog = null
            controller.releaseResources()
            controller.isShowing = false
        } catch (e: Exception) {
            controller.reportError(
                ExceptionMessages.appendExceptionMessage(e, StringBuilder("Error during cleanup: ")),
                ErrorCode.UNKNOWN,
                e
            )
        }
    }

    override fun onDetachedFromWindow() {
        // release runs before the callbacks are cleared, so errors during cleanup can still be
        // reported.
        release()
        controller.errorCallback = null
        controller.imageLoader.errorCallback = null
        controller.playerController.errorCallback = null
        popupTracker.errorCallback = null
        errorCallback = null
        super.onDetachedFromWindow()
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // The launcher starts on the IO dispatcher, off the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            launchInterstitialAd(adData, this@InterstitialAdView, context)
        }

    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {

    }

    override fun getView(): View {
        return this
    }

}
