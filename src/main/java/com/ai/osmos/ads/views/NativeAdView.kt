/*
 * Wraps a supplied content view as a native ad. The constructor routes an optional error callback
 * to the view, tracker, impression manager and its view factory. It then adds a hidden placeholder
 * for empty data, or launches NativeAdLoadAction on the IO dispatcher. On detach it clears the
 * manager, factory and tracker, removes its children and drops both listeners.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.NativeAdViewInterface
import com.ai.osmos.internal.AdImpressionManager
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.NativeAdLoadAction
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NativeAdView internal constructor(
    context: Context,
    adData: Map<String, Any>,
    internal val contentView: View,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    adsConfig: AdsConfig
) : BaseAdView(context, attrs, adsConfig), NativeAdViewInterface {

    /**
     * Must sit above init, since init hands it the error callback and properties initialize in
     * source order.
     */
    internal val adController = AdImpressionManager(coroutineScope, adTracker, adsConfig)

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

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // NativeAdLoadAction is passed as the coroutine body itself, so it must be a suspend
        // function on CoroutineScope; the Job is not kept.
        coroutineScope.launch(Dispatchers.IO, block = NativeAdLoadAction(adData, this@NativeAdView, context))
    }

    override fun getView(): View {
        return this
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        // No-op for this view
    }

    override fun onDetachedFromWindow() {
        // Failures here are swallowed.
        try {
            adController.clear()
            adController.clearReferences()
            adController.nativeAdViewFactory.release()
            adTracker.clearReferences()
            clearListeners()
            removeAllViews()
            adClickedListener = null
            onViewLoadListener = null
        } catch (e: Exception) {
            // Cleanup failures are ignored; the view still detaches
        } finally {
            // Runs even when a cleanup step throws, so the superclass always completes the detach.
            super.onDetachedFromWindow()
        }
    }
}
