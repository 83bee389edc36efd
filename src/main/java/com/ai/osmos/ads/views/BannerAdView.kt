package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.ads.views.interfaces.BannerAdViewInterface
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.BannerAdLoader
import com.ai.osmos.internal.ImageAdCallbackAdapter
import com.ai.osmos.internal.NoOpCallback
import com.ai.osmos.internal.TrackingHandler
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.ai.osmos.internal.PlayerController

class BannerAdView internal constructor(
    context: Context,
    adData: Map<String, Any>,
    width: Int?,
    height: Int?,
    internal val placement: String?,
    internal val buyer: Int?,
    errorListener: ErrorCallback?,
    config: AdsConfig,
    attrs: AttributeSet?
) : BaseAdView(context, attrs, config), BannerAdViewInterface {

    override fun getView(): View = this

    /** The requested size in dp; View's own width and height are the measured size. */
    internal val adWidth: Int? = width
    internal val adHeight: Int? = height

    val pendingCallbacks = ArrayList<Runnable>()
    internal val imageLoader = ImageLoader(
        coroutineScope = coroutineScope, adTracker = adTracker
    )
    internal val impressionTracker = PlayerController(coroutineScope, adTracker)
    
    init {
        // The same error listener is shared with the tracker, the image loader and the impression
        // tracker.
        errorListener?.let { errorCallback = it; (adTracker as TrackingHandler).errorCallback = it; imageLoader.errorCallback = it; impressionTracker.errorCallback = it }
        // Empty ad data shows a hidden placeholder instead of starting a load.
        if (adData.isNotEmpty()) loadAd(adData, context) else addHiddenPlaceholder(context)
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) { BannerAdLoader(adData, this@BannerAdView, context).load() }
    }
    
    /**
     * The Activity overload does nothing; loading goes through the Context overload.
     */
    override fun loadAd(adData: Map<String, Any>, activity: Activity) { }

    override fun onDetachedFromWindow() {
        // Posted runnables are removed first, so none run after detach.
        pendingCallbacks.forEach { removeCallbacks(it) }
        pendingCallbacks.clear()
        impressionTracker.safeRelease(null)
        imageLoader.loadCallback = ImageAdCallbackAdapter(NoOpCallback)
        imageLoader.release()
        impressionTracker.errorCallback = null
        (adTracker as TrackingHandler).errorCallback = null
        onViewLoadListener = null
        // Called last, after every callback and session has been released.
        super.onDetachedFromWindow()
    }
}
