package com.ai.osmos.tracking.events

import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Registers tracking events with the event host. Returned by OsmosSDK.registerEvent().
 *
 * Every method returns the response map of the request, a failure map, or null when the event
 * was queued for a batch or could not be sent. Extra params are merged into the event last.
 */
interface RegisterEventInterface {

    /**
     * Sends a click taken from an ad click URL. The URL must carry asvt, atag and source=os.
     */
    suspend fun registerAClickEvent(
        cliUbid: String,
        url: String,
        errorCallback: ErrorCallback? = null
    ): Any?

    /** Sends the click of an ad. */
    suspend fun registerAdClickEvent(
        cliUbid: String,
        uclid: String,
        params: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Any?

    /** Sends a product view. */
    suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        price: Float?,
        sellerId: String,
        params: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Any?

    /** Sends an add-to-cart. */
    suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        price: Float?,
        sellerId: String,
        params: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Any?

    /** Sends a purchase of one or more products. */
    suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Float,
        itemId: String,
        products: List<Product>,
        params: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Any?

    /** Sends the impression of an ad. */
    suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int?,
        params: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Any?

    /** Sends how far a video ad has played, in seconds. */
    suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        videoDurationSec: Float,
        params: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Any?

    /** Sends an action on a video ad (mute, unmute, fullscreen, close...). */
    suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        actionType: VideoActionType,
        params: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Any?
}
