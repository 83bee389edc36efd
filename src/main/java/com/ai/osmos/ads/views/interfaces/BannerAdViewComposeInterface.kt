package com.ai.osmos.ads.views.interfaces

import com.ai.osmos.utils.error.ErrorCallback

/**
 * Interface for Jetpack Compose users to set event callbacks.
 */
interface BannerAdViewComposeInterface {
    /** Set a callback for ad clicks. The parameter is the ad data map. */
    fun setAdClickListener(listener: (Map<String, Any>) -> Unit)

    /** Set a callback for view load events. */
    fun setViewLoadListener(listener: (Map<String, Any>, String) -> Unit)

    /** Set an optional error callback for error handling. */
    fun setErrorCallback(callback: ErrorCallback)

    /** Clear the error callback. */
    fun clearErrorCallback()
}
