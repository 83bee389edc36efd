package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.interfaces.NativeAdCarouselViewInterface
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.internal.AdImpressionManager
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.fetchCarouselAds
import com.ai.osmos.internal.NativeAdAdapter
import com.ai.osmos.internal.TrackingHandler
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Carousel ad view. An empty adData shows a hidden placeholder and starts no load. At most one
 * load job is tracked at a time.
 */
class NativeAdCarouselView internal constructor(
    context: Context,
    adData: Map<String, Any>,
    val adType: NativeAdStyle,
    internal val adCount: Int,
    internal val backgroundColor: Int?,
    ignoredValue: Int?,
    internal val title: String?,
    val textColor: Int?,
    var customStyle: NativeAdCustomStyle?,
    var headerView: View?,
    var footerView: View?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    adsConfig: AdsConfig
) : BaseAdView(context, attrs, adsConfig), NativeAdCarouselViewInterface {

    /**
     * Declared above init so it is already set up when init passes it the error callback.
     */
    internal val adController: AdImpressionManager = AdImpressionManager(coroutineScope, adTracker, adsConfig)
    private var loadJob: Job? = null

    init {
        // The callback is wired before loading starts, so errors from the first load reach it. The
        // TrackingHandler cast throws if adTracker is of another type.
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
        // Cancel any pending load job
        loadJob?.cancel()
        // The new job replaces the cancelled one, so only the latest load can still be running.
        loadJob = coroutineScope.launch(Dispatchers.IO) {
            fetchCarouselAds(adData, this@NativeAdCarouselView, context)
        }
    }

    override fun getView(): View {
        return this
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        // No-op for this view
    }

    override fun onDetachedFromWindow() {
        // Cancel any ongoing load job
        loadJob?.cancel()
        loadJob = null
        
        adController.clear()
        // Clear any additional references
        adController.clearReferences()
        adController.nativeAdViewFactory.release()
        (adTracker as TrackingHandler).clearReferences()
        clearListeners()
        // This runs before removeAllViews because it needs the children still attached. Each
        // adapter releases its resources before it is detached, because the reference is lost once
        // the adapter is set to null.
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            if (child is RecyclerView) {
                val adapter = child.adapter
                if (adapter is NativeAdAdapter) {
                    adapter.releaseResources()
                }
                child.adapter = null
                child.layoutManager = null
                child.clearOnScrollListeners()
                child.recycledViewPool.clear()
            }
            // RecyclerView is also a ViewGroup, so its own children are walked as well.
            if (child is ViewGroup) {
                clearRecyclerViews(child)
            }
        }
        removeAllViews()
        adClickedListener = null
        onViewLoadListener = null
        headerView = null
        footerView = null
        customStyle = null
        // Called last, after every reference has been dropped.
        super.onDetachedFromWindow()
    }


    companion object {
        /**
         * Kept in the companion so the recursive walk holds no reference to the view instance. It
         * goes through nested groups to any depth.
         */
        private fun clearRecyclerViews(group: ViewGroup) {
            for (i in 0 until group.childCount) {
                val view = group.getChildAt(i) ?: continue
                if (view is RecyclerView) {
                    val adapter = view.adapter
                    if (adapter is NativeAdAdapter) {
                        adapter.releaseResources()
                    }
                    view.adapter = null
                    view.layoutManager = null
                    view.clearOnScrollListeners()
                    view.recycledViewPool?.clear()
                } else if (view is ViewGroup) {
                    clearRecyclerViews(view)
                }
            }
        }
    }
}
