package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.NativeAdHorizontalViewInterface
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.internal.AdImpressionManager
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.loadHorizontalAd
import com.ai.osmos.internal.TrackingHandler
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Horizontal native ad view. An empty adData shows a hidden placeholder and starts no load.
 */
class NativeAdHorizontalView internal constructor(
    context: Context,
    adData: Map<String, Any>,
    internal val adCount: Int,
    internal val backgroundColor: Int?,
    internal val title: String?,
    internal val textColor: Int?,
    var customStyle: NativeAdCustomStyle?,
    var headerView: View?,
    var footerView: View?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    adsConfig: AdsConfig
) : BaseAdView(context, attrs, adsConfig), NativeAdHorizontalViewInterface {

    /**
     * Declared above init so it exists when init passes it the error callback.
     */
    internal val adController: AdImpressionManager = AdImpressionManager(coroutineScope, adTracker, adsConfig)

    init {
        // Wired before loadAd so errors from the first load reach the callback.
        errorCallback?.let {
            setErrorCallback(it)
            (adTracker as TrackingHandler).setErrorCallback(it)
            adController.setErrorCallback(it)
            adController.nativeAdViewFactory.setErrorCallback(it)
        }
        if (adData.isEmpty()) {
            addHiddenPlaceholder(context)
        } else {
            loadAd(adData, context)
        }
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // Each call starts a new load on the IO dispatcher, and earlier loads are not cancelled.
        coroutineScope.launch(Dispatchers.IO) {
            loadHorizontalAd(adData, context)
        }
    }

    override fun getView(): View {
        return this
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        // No-op for this view
    }

    override fun onDetachedFromWindow() {
        // Every cleanup step is inside try, so a throw, including a failed TrackingHandler cast,
        // is caught instead of escaping.
        try {
            adController.clear()
            // Clear any additional references
            adController.clearReferences()
            adController.nativeAdViewFactory.release()
            (adTracker as TrackingHandler).clearReferences()
            clearListeners()
            removeAllViews()
            adClickedListener = null
            onViewLoadListener = null
            headerView = null
            footerView = null
            customStyle = null
            adController.clearReferences()
            adController.nativeAdViewFactory.release()
            (adTracker as TrackingHandler).clearReferences()
            clearListeners()
        } catch (e: Exception) {
            // Cleanup failures are ignored; the view still detaches
        } finally {
            // Reached on every path, so the superclass detach runs even when cleanup fails.
            super.onDetachedFromWindow()
        }
    }
}
