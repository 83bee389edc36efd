/*
 * Shows a vertical native ad. After routing an optional error callback to the view, its tracker,
 * its impression manager and that manager's view factory, the constructor takes one of two paths.
 * For empty data it adds a hidden placeholder; otherwise it builds a NativeVerticalAdLoader on the
 * IO dispatcher and calls load. On detach it clears the manager, removes children, drops listeners
 * and optional views, then releases the factory and tracker.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.NativeAdVerticalViewInterface
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.internal.AdImpressionManager
import com.ai.osmos.internal.NativeVerticalAdLoader
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NativeAdVerticalView internal constructor(
    context: Context,
    adData: Map<String, Any>,
    internal val adWidth: Int,
    internal val adHeight: Int?,
    internal val adLabelText: String?,
    internal val adLabelAlignment: Int?,
    var customStyle: NativeAdCustomStyle?,
    var headerView: View?,
    var footerView: View?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    adsConfig: AdsConfig
) : BaseAdView(context, attrs, adsConfig), NativeAdVerticalViewInterface {

    /**
     * Declared above init because init passes the error callback to it, and Kotlin initializes
     * properties in source order.
     */
    internal val adController: AdImpressionManager = AdImpressionManager(coroutineScope, adTracker, adsConfig)

    init {
        errorCallback?.let {
            setErrorCallback(it)
            adTracker.setErrorCallback(it)
            adController.setErrorCallback(it)
            adController.nativeAdViewFactory.setErrorCallback(it)
        }
        if (adData.isEmpty()) {
            addHiddenPlaceholder(context)
        } else {
            loadAd(adData, context)
        }
    }

    /**
     * A new loader is built for each call and the Job is not kept, so repeated calls are not
     * cancelled here.
     */
    override fun loadAd(adData: Map<String, Any>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) {
            NativeVerticalAdLoader(adData, this@NativeAdVerticalView, context).load()
        }
    }

    override fun getView(): View {
        return this
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        // No-op for this view
    }

    override fun onDetachedFromWindow() {
        // An Exception in any step skips the steps after it, but finally still runs the superclass
        // detach.
        try {
            adController.clear()
            removeAllViews()
            adClickedListener = null
            onViewLoadListener = null
            headerView = null
            footerView = null
            customStyle = null
            adController.clearReferences()
            adController.nativeAdViewFactory.release()
            adTracker.clearReferences()
            clearListeners()
        } catch (e: Exception) {
            // Cleanup failures are ignored; the view still detaches
        } finally {
            super.onDetachedFromWindow()
        }
    }
}
