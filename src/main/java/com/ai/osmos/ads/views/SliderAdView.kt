/*
 * Builds a slider ad view: given ad data, it hands the data to a loader on a background coroutine,
 * and given an empty map it shows a hidden placeholder. Construction creates the tracker and the
 * controller. One optional error callback is shared by the view, the tracker, the controller and
 * the controller's video renderer and image loader. Detaching releases the controller and then
 * clears every one of those references.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.SliderAdViewInterface
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.PipAdController
import com.ai.osmos.internal.SliderAdLoader
import com.ai.osmos.internal.SliderTrackerFactory
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Slider Ad view type.
 */
class SliderAdView internal constructor(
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
) : BaseAdView(activity, attrs, config), SliderAdViewInterface {
    val width = width
    val height = height
    var coordinates = coordinates
    val placementId = adLabelText
    val zIndex = adLabelAlignment

    private val sliderTracker: AdTracker by lazy(SliderTrackerFactory(activity, this))

    /**
     * Reading sliderTracker here runs the lazy provider during construction.
     */
    internal val sliderController = PipAdController(coroutineScope, sliderTracker)

    /**
     * Runs after the property initializers above, so the tracker and controller already exist when
     * the callback is wired and before any load is launched.
     */
    init {
        errorCallback?.let { cb ->
            setErrorCallback(cb)
            sliderTracker.errorCallback = cb
            sliderController.errorCallback = cb
            sliderController.videoRenderer.errorCallback = cb
            sliderController.imageLoader.errorCallback = cb
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, activity)
        } else {
            addHiddenPlaceholder(activity)
        }
    }

    /**
     * Release comes before the callbacks are cleared, and super runs last, so the base class
     * detaches only after this view's resources are gone.
     */
    override fun onDetachedFromWindow() {
        sliderController.release()
        sliderController.errorCallback = null
        sliderController.videoRenderer.errorCallback = null
        sliderController.imageLoader.errorCallback = null
        sliderTracker.errorCallback = null
        errorCallback = null
        super.onDetachedFromWindow()
    }

    // Loading needs an Activity; this overload does nothing.
    override fun loadAd(adData: Map<String, Any>, context: Context) {
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        // The loader runs on the IO dispatcher in the view's coroutine scope, so the constructor
        // never blocks on loading.
        coroutineScope.launch(Dispatchers.IO) { SliderAdLoader(adData, this@SliderAdView, activity).load() }
    }

    override fun getView(): View = this
}
