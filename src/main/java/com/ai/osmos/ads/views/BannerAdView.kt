package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.ads.views.interfaces.BannerAdViewInterface
import com.ai.osmos.internal.AdConfig
import com.ai.osmos.internal.BannerAdLoader2
import com.ai.osmos.internal.ImageAdCallbackAdapter
import com.ai.osmos.internal.NoOpCallback
import com.ai.osmos.internal.TrackingHandler
import com.ai.osmos.internal.PlayerController
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BannerAdView(
    context: Context,
    adData: Map<String, Any>,
    private val width: Int?,
    private val height: Int?,
    private val placement: String?,
    private val buyer: Int?,
    errorListener: ErrorCallback?,
    config: AdConfig,
    attrs: AttributeSet?
) : BaseAdView(context, attrs, config), BannerAdViewInterface {

    override fun getView(): View = this

    val pendingCallbacks = ArrayList<Runnable>()
    val imageLoader = ImageLoader(
        coroutineScope = coroutineScope, adTracker = adTracker
    )
    val impressionTracker = PlayerController(coroutineScope, adTracker)
    
    init {
        // The same error listener is shared with the tracker and the impression tracker.
        errorListener?.let { errorCallback = it; (adTracker as TrackingHandler).errorCallback = it; impressionTracker.errorCallback = it }
        // Empty ad data shows a hidden placeholder instead of starting a load.
        if (adData.isNotEmpty()) loadAd(adData, context) else addHiddenPlaceholder(context)
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        coroutineScope.launch(Dispatchers.IO, block = BannerAdLoader2(adData, this, context))
    }
    
    /**
     * The Activity overload does nothing; loading goes through the Context overload.
     */
    override fun loadAd(adData: Map<String, Any>, activity: Activity?) { }

    override fun onDetachedFromWindow() {
        // Posted runnables are removed first, so none run after detach.
        pendingCallbacks.forEach { removeCallbacks(it) }
        pendingCallbacks.clear()
        impressionTracker.releaseSession(null)
        imageLoader.loadCallback = ImageAdCallbackAdapter(NoOpCallback)
        imageLoader.release()
        impressionTracker.errorCallback = null
        (adTracker as TrackingHandler).errorCallback = null
        onViewLoadListener = null
        // Called last, after every callback and session has been released.
        super.onDetachedFromWindow()
    }
}
