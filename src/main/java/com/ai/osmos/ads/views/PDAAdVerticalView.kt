/*
 * Shows a vertical PDA ad through a PdaAdController. The constructor gives an optional error
 * callback to the view, the tracker, the controller and the controller's view factory with its
 * image loader and video renderer. It then adds a hidden placeholder for empty data, or calls
 * loadPdaAd on the IO dispatcher. Click listeners from the interface are kept in two widened-type
 * fields. On detach it releases the controller's views, unhooks error callbacks, removes all
 * children and nulls every listener.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.PDAAdVerticalViewInterface
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.PdaAdController
import com.ai.osmos.internal.loadPdaAd
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PDAAdVerticalView internal constructor(
    context: Context,
    adData: Map<String, Any>,
    internal val adType: NativeAdStyle,
    internal val adWidth: Int,
    internal val adHeight: Int?,
    internal val pdaAdCustomStyle: PDAAdCustomStyle,
    internal val adLabelText: String?,
    internal val adLabelAlignment: Int?,
    var headerView: View?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    adsConfig: AdsConfig
) : BaseAdView(context, attrs, adsConfig), PDAAdVerticalViewInterface {

    /**
     * Must be declared before init, because init assigns its error callbacks and Kotlin
     * initializes in source order.
     */
    internal val pdaController = PdaAdController(coroutineScope, adTracker, adsConfig)

    internal var adClickListener: ((Map<String, Any?>, Any?, Any?) -> Unit)? = null
    internal var adItemClickListener: ((Map<String, Any?>) -> Unit)? = null

    init {
        errorCallback?.let { 
            setErrorCallback(it)
            adTracker.setErrorCallback(it)
            pdaController.errorCallback = it
            pdaController.viewFactory.apply {
                this.errorCallback = it
                nativeAdViewFactory.setErrorCallback(it)
                imageLoader.errorCallback = it
                videoRenderer.errorCallback = it
            }
        }
        
        if (adData.isEmpty()) {
            addHiddenPlaceholder(context)
        } else {
            loadAd(adData, context)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun setAdClickListener(listener: (Map<String, Any>, Map<String, Any>?, String?) -> Unit) {
        // The cast cannot be checked at runtime because function types are erased, so callers of
        // adClickListener must still supply the original parameter types.
        adClickListener = listener as (Map<String, Any?>, Any?, Any?) -> Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun setAdItemClickListener(listener: (Map<String, Any>) -> Unit) {
        // The same erased cast applies; values handed to adItemClickListener must fit the original
        // listener's map type.
        adItemClickListener = listener as (Map<String, Any?>) -> Unit
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // Each call launches a separate load whose Job is not stored, so nothing in this class
        // cancels it.
        coroutineScope.launch(Dispatchers.IO) {
            loadPdaAd(adData, this@PDAAdVerticalView, context)
        }
    }

    override fun getView(): View {
        return this
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        // No-op for this view
    }

    override fun onDetachedFromWindow() {
        // Release resources before detaching
        pdaController.releaseViews()
        pdaController.errorCallback = null
        pdaController.viewFactory.clearReferences()
        adTracker.setErrorCallback(null)
        clearListeners()
        // Takes children off from the front, one per pass, until none are left.
        while (childCount > 0) {
            removeViewAt(0)
        }
        adClickedListener = null
        onViewLoadListener = null
        headerView = null
        adClickListener = null
        adItemClickListener = null
        super.onDetachedFromWindow()
    }
}
