package com.ai.osmos.ads.views.interfaces

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Interface for Native ad carousel view type.
 */
interface NativeAdCarouselViewInterface {
    /**
     * Overloads resolve by static type; the view loads through this one, and the Activity
     * overload does nothing.
     */
    fun loadAd(adData: Map<String, Any>, context: Context)
    fun loadAd(adData: Map<String, Any>, activity: Activity)
    fun setAdClickListener(listener: (Map<String, Any>) -> Unit)
    fun setViewLoadListener(listener: (Map<String, Any>, String) -> Unit)
    fun setActionListener(listener: (Map<String, Any>?, VideoActionType, Float?, Int?) -> Unit)
    fun setAdItemClickListener(listener: (Map<String, Any>, Map<String, Any>, String?) -> Unit)

    /** Set an optional error callback for error handling. */
    fun setErrorCallback(callback: ErrorCallback)

    /** Clear the error callback. */
    fun clearErrorCallback()

    /** Return the view that should be attached to a window. */
    fun getView(): View
}
