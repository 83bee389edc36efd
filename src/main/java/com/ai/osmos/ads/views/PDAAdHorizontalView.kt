package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.PDAAdHorizontalViewInterface
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.NativeAdManager
import com.ai.osmos.internal.PdaAdLoadCoroutine
import com.ai.osmos.internal.TrackingHandler
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Product ad view. pdaAdCustomStyle is required here, unlike the nullable styles of the native
 * views. An empty adData shows a hidden placeholder and starts no load.
 */
class PDAAdHorizontalView(
    context: Context,
    adData: Map<*, *>,
    private val adType: NativeAdStyle,
    private val adCount: Int,
    private val backgroundColor: Int?,
    private val pdaAdCustomStyle: PDAAdCustomStyle,
    private val title: String?,
    private val textColor: Int?,
    var headerView: View?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    adsConfig: AdsConfig
) : BaseAdView(context, attrs, adsConfig), PDAAdHorizontalViewInterface {

    /**
     * Declared above init, which hands it and its view factory the error callback.
     */
    private val pdaController = NativeAdManager(coroutineScope, adTracker, adsConfig)

    private var adClickListener: ((Map<String, Any?>, Map<String, Any?>, String) -> Unit)? = null
    private var adItemClickListener: ((Map<String, Any?>) -> Unit)? = null

    init {
        // Every part of the view factory gets the same callback, so errors from the product
        // controller, image loader and video renderer all reach the caller.
        errorCallback?.let {
            setErrorCallback(it)
            (adTracker as TrackingHandler).setErrorCallback(it)
            pdaController.setErrorCallback(it)
            pdaController.getViewFactory().apply {
                setErrorCallback(it)
                getProductAdController().setErrorCallback(it)
                getImageLoader().setErrorCallback(it)
                getVideoRenderer().setErrorCallback(it)
            }
        }

        if (adData.isEmpty()) {
            addHiddenPlaceholder(context)
        } else {
            loadAd(adData, context)
        }
    }

    /**
     * Replaces any earlier listener, because only one is kept.
     */
    override fun setAdClickListener(listener: (Map<String, Any?>, Map<String, Any?>, String) -> Unit) {
        adClickListener = listener
    }

    override fun setAdItemClickListener(listener: (Map<String, Any?>) -> Unit) {
        adItemClickListener = listener
    }

    override fun loadAd(adData: Map<*, *>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) {
            PdaAdLoadCoroutine(adData, this@PDAAdHorizontalView, context)
        }
    }

    override fun getView(): View {
        return this
    }

    override fun loadAd(adData: Map<*, *>, activity: Activity?) {
        // No-op for this view
    }

    override fun onDetachedFromWindow() {
        // Release resources before detaching
        pdaController.releaseViews()
        // Error callbacks are reset to null on detach so the caller's callback is no longer held.
        pdaController.setErrorCallback(null)
        pdaController.getViewFactory().clearReferences()
        (adTracker as TrackingHandler).setErrorCallback(null)
        clearReferences()
        // Removes children from index 0 until none remain. With no children, the loop does
        // nothing.
        while (childCount > 0) {
            removeViewAt(0)
        }
        adClickedListener = null
        onViewLoadListener = null
        headerView = null
        adClickListener = null
        adItemClickListener = null
        // Called last, after every listener and reference has been dropped.
        super.onDetachedFromWindow()
    }
}
