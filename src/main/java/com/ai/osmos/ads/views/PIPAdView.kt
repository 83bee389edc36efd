/*
 * Builds a picture-in-picture ad view: given ad data, it hands the data to a loader on a
 * background coroutine, and given an empty map it shows a hidden placeholder. Construction creates
 * the tracker and the presenter. One optional error callback is shared by the view, the tracker,
 * the presenter and its player controller until the view is detached.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.PIPAdViewInterface
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.PipAdLoader
import com.ai.osmos.internal.PipAdPresenter
import com.ai.osmos.internal.PipTrackerFactory
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Picture-in-Picture Ad view type.
 */
class PIPAdView internal constructor(
    activity: Activity,
    adData: Map<String, Any>,
    width: Int?,
    height: Int?,
    coordinates: Coordinates?,
    adLabelText: String?,
    adLabelAlignment: Int?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: AdsConfig
) : BaseAdView(activity, attrs, config), PIPAdViewInterface {
    val widthDp = width
    val heightDp = height
    var coordinates = coordinates
    val placementId = adLabelText
    val zIndex = adLabelAlignment

    private val pipAdTracker: AdTracker by lazy(PipTrackerFactory(this, activity))

    /**
     * Reading pipAdTracker here runs the lazy provider during construction.
     */
    internal val adController = PipAdPresenter(coroutineScope, pipAdTracker)

    init {
        // The callback is wired before any load is launched, so errors from that load can reach
        // it. With a null callback nothing is set.
        errorCallback?.let { cb ->
            setErrorCallback(cb)
            pipAdTracker.errorCallback = cb
            adController.errorCallback = cb
            adController.playerController.errorCallback = cb
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, activity)
        } else {
            addHiddenPlaceholder(activity)
        }
    }

    /**
     * The presenter is cleaned up first. Then every callback reference is dropped, so the detached
     * view holds none of the caller's handler, and the base class detaches last.
     */
    override fun onDetachedFromWindow() {
        adController.cleanup()
        adController.errorCallback = null
        adController.playerController.errorCallback = null
        pipAdTracker.errorCallback = null
        errorCallback = null
        super.onDetachedFromWindow()
    }

    // Loading needs an Activity; this overload does nothing.
    override fun loadAd(adData: Map<String, Any>, context: Context) {
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        // Returns at once. The loader runs on the IO dispatcher inside the view's coroutine scope,
        // so cancelling that scope also cancels the load.
        coroutineScope.launch(Dispatchers.IO) { PipAdLoader(adData, this@PIPAdView, activity).invoke() }
    }

    override fun getView(): View = this
}
