package com.ai.osmos.ads.views.interfaces

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Interface for PDA Ad Vertical view type.
 */
interface PDAAdVerticalViewInterface {
    /**
     * Chosen by static type, so an Activity typed as Context lands here.
     */
    fun loadAd(adData: Map<String, Any>, context: Context)
    fun loadAd(adData: Map<String, Any>, activity: Activity)
    /**
     * Here the ad click listener takes the ad's map, the clicked carousel card's map (null for
     * the banner image or video) and the destination URL, and the item click listener one
     * product's map, the reverse of the banner interface.
     */
    fun setAdClickListener(listener: (Map<String, Any>, Map<String, Any>?, String?) -> Unit)
    fun setViewLoadListener(listener: (Map<String, Any>, String) -> Unit)
    fun setActionListener(listener: (Map<String, Any>?, VideoActionType, Float?, Int?) -> Unit)
    fun setAdItemClickListener(listener: (Map<String, Any>) -> Unit)
    /** Set an optional error callback for error handling. */
    fun setErrorCallback(callback: ErrorCallback)
    /** Clear the error callback. */
    fun clearErrorCallback()
    /** Return the view that should be attached to a window. */
    fun getView(): View
}
