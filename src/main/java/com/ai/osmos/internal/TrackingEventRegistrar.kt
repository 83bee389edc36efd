/*
 * Turns ad clicks, impressions, product views, cart adds, purchases and video events into flat
 * parameter maps and sends them to the tracking host. Each register method builds a
 * TrackingParams, merges in any caller params and hands off to sendEvent or sendWithRetry.
 * sendWithRetry either posts the map or, when batching is on or the post fails, calls
 * storeEventLocally. storeEventLocally rebuilds the params as a QueuedEvent and persists it
 * through the process-wide EventBatchQueue. It also starts that queue's flush timer once per
 * batch.
 */
package com.ai.osmos.internal

import android.content.Context
import android.util.Log
import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.events.Product
import com.ai.osmos.tracking.events.RegisterEventInterface
import com.ai.osmos.utils.error.ErrorCallback
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.launch

public class TrackingEventRegistrar internal constructor(
    context: Context?,
    internal val config: AdsConfig,
) : RegisterEventInterface {
  internal val apiClient = ApiClient()
  /**
   * The queue is a shared singleton created with double-checked locking. The first registrar
   * supplies its context and config, and later registrars reuse that instance whatever config they
   * carry.
   */
  internal val eventBatchQueue: EventBatchQueue =
      EventBatchQueue.instance
          ?: synchronized(EventBatchQueue) {
            EventBatchQueue.instance
                ?: EventBatchQueue(
                        context?.applicationContext,
                        config,
                    )
                    .also { EventBatchQueue.instance = it }
          }

  /**
   * Only the URL's query parameters plus cli_ubid are sent. No client_id or event_time is added,
   * and a failed send is never queued.
   */
  override suspend fun registerAClickEvent(cliUbid: String, url: String, errorCallback: ErrorCallback?): Any? {

    // Parse query string from the URL.
    val queryMap: Map<String, String> = try {
      val uri = URI(url)
      // For a duplicate key, associate keeps the last value. A parameter with no '=' maps to an
      // empty string.
      uri.query?.split("&")?.associate { param ->
        val parts = param.split("=", limit = 2)
        // Only a key=value pair is URL-decoded. For example, "a%20b=c%20d" gives "a b" to "c d",
        // while a bare "x%20y" stays undecoded with value "".
        val key = if (parts.size > 1) URLDecoder.decode(parts[0], "UTF-8") else parts[0]
        val value = if (parts.size > 1) URLDecoder.decode(parts[1], "UTF-8") else ""
        key to value
      } ?: emptyMap()
    } catch (e: Exception) {
      return mapOf("status" to false, "error" to "Invalid or malformed URL provided: $url")
    }

    // Ensure required parameters are present.
    val asvt = queryMap["asvt"]
    val atag = queryMap["atag"]
    val source = queryMap["source"]


    // All three parameters must exist, and source must equal "os" ignoring case, so "OS" passes
    // and "ads" fails.
    if (asvt == null || atag == null || source == null || source.lowercase() != "os") {
      return mapOf("status" to false, "error" to "Required params not found in the provided url: $url")
    }

    // Dynamically extract ALL query parameters
    val trackingParamsBuilder = TrackingParams.builder()

    // Add all query parameters from the caller
    queryMap.forEach { (key, value) ->
      trackingParamsBuilder.add(key, value)
    }

    // cli_ubid is set after the query parameters, so it replaces any cli_ubid taken from the URL.
    val trackingParams = trackingParamsBuilder.build().toMap().toMutableMap()
    trackingParams["cli_ubid"] = cliUbid
    // skipLocalStorage = true skips batching, and this event is never stored locally when the request fails.
    return sendWithRetry("${config.eventTrackingHost}/aclick", trackingParams , errorCallback, true)
  }

  override suspend fun registerAdClickEvent(
      cliUbid: String,
      uclid: String,
      params: TrackingParams?,
      errorCallback: ErrorCallback?
  ): Any? {
    var trackingParams = TrackingParams.builder().uclid(uclid).build()
    if (params != null) {
      trackingParams = trackingParams.merge(params.toMap())
    }
    // The base fields go in first, so a tracking param with the same key overwrites them.
    val eventMap =
        mutableMapOf<String, Any?>(
            "client_id" to config.clientId,
            "cli_ubid" to cliUbid,
            "event_time" to System.currentTimeMillis(),
        )
    trackingParams.toMap().forEach { (key, value) -> eventMap[key] = value }
    return sendWithRetry("${config.eventTrackingHost}/aclick", eventMap, errorCallback, false)
  }

  override suspend fun registerViewProductEvent(
      cliUbid: String,
      skuId: String,
      price: Float?,
      sellerId: String,
      params: TrackingParams?,
      errorCallback: ErrorCallback?
  ): Any? {
    // A null price passes a null string to productPrices. Quantity is always "1" for a
    // single-product event.
    var trackingParams =
        TrackingParams.builder()
            .skuId(skuId)
            .productPrices(price?.toString())
            .sellerId(sellerId)
            .productQuantities("1")
            .build()
    if (params != null) {
      trackingParams = trackingParams.merge(params.toMap())
    }
    return sendEvent(cliUbid, "viewproduct", trackingParams, errorCallback)
  }

  override suspend fun registerAdd2CartEvent(
      cliUbid: String,
      skuId: String,
      price: Float?,
      sellerId: String,
      params: TrackingParams?,
      errorCallback: ErrorCallback?
  ): Any? {
    var trackingParams =
        TrackingParams.builder()
            .skuId(skuId)
            .productPrices(price?.toString())
            .sellerId(sellerId)
            .productQuantities("1")
            .build()
    if (params != null) {
      trackingParams = trackingParams.merge(params.toMap())
    }
    return sendEvent(cliUbid, "funnel_add2cart", trackingParams, errorCallback)
  }

  override suspend fun registerPurchaseEvent(
      cliUbid: String,
      sales: Float,
      itemId: String,
      products: List<Product>,
      params: TrackingParams?,
      errorCallback: ErrorCallback?
  ): Any? {
    // The three lists keep product order, so two products (10.0, 2, "A") and (5.5, 1, "B") give
    // "10.0|5.5", "2|1" and "A|B".
    val prices = products.joinToString("|") { it.price.toString() }
    val quantities = products.joinToString("|") { it.quantity.toString() }
    val skuIds = products.joinToString("|") { it.skuId }
    // Null merchant ids are skipped, so this list can be shorter than the sku list. It is left out
    // entirely when every id is null.
    val merchantIds =
        products.mapNotNull { it.merchantId }.takeIf { it.isNotEmpty() }?.joinToString("|")
    val trackingParamsBuilder =
        TrackingParams.builder()
            .productPrices(prices)
            .productQuantities(quantities)
            .skuId(skuIds)
            .add("sales", sales)
            .add("item_identifier", itemId)
    if (merchantIds != null) {
      trackingParamsBuilder.sellerId(merchantIds)
    }
    var trackingParams = trackingParamsBuilder.build()
    if (params != null) {
      trackingParams = trackingParams.merge(params.toMap())
    }
    return sendEvent(cliUbid, "funnel_salecomplete", trackingParams, errorCallback)
  }

  override suspend fun registerAdImpressionEvent(
      cliUbid: String,
      uclid: String,
      position: Int?,
      params: TrackingParams?,
      errorCallback: ErrorCallback?
  ): Any? {
    var trackingParams = TrackingParams.builder().uclid(uclid).position(position).build()
    if (params != null) {
      trackingParams = trackingParams.merge(params.toMap())
    }
    return sendEvent(cliUbid, "funnel_impression", trackingParams, errorCallback)
  }

  override suspend fun registerVideoProgressEvent(
      cliUbid: String,
      uclid: String,
      videoViewSec: Float,
      videoDurationSec: Float,
      params: TrackingParams?,
      errorCallback: ErrorCallback?
  ): Any? {
    var trackingParams =
        TrackingParams.builder()
            .uclid(uclid)
            .videoViewSec(videoViewSec)
            .videoDurationSec(videoDurationSec)
            .build()
    if (params != null) {
      trackingParams = trackingParams.merge(params.toMap())
    }
    return sendEvent(cliUbid, "funnel_video_progress", trackingParams, errorCallback)
  }

  override suspend fun registerVideoActionEvent(
      cliUbid: String,
      uclid: String,
      videoViewSec: Float,
      actionType: VideoActionType,
      params: TrackingParams?,
      errorCallback: ErrorCallback?
  ): Any? {
    var trackingParams =
        TrackingParams.builder()
            .uclid(uclid)
            .videoViewSec(videoViewSec)
            .add("action_type", actionType.actionType)
            .build()
    if (params != null) {
      trackingParams = trackingParams.merge(params.toMap())
    }
    return sendEvent(cliUbid, "funnel_video_action", trackingParams, errorCallback)
  }

  /**
   * Returns the post result only when the request yields a non-null value; every other path
   * returns null.
   */
  suspend fun sendWithRetry(
      endPoint: String,
      eventMap: Map<String, Any?>,
      errorCallback: ErrorCallback?,
      skipLocalStorage: Boolean
  ): Map<String, Any?>? {
    // With batching on, the event is queued without any network call, unless the caller asked to
    // skip local storage.
    if (config.enableBatchProcessing == true && !skipLocalStorage) {
      storeEventLocally(endPoint, eventMap)
      return null
    }

    try {
      val result =
          ErrorHandlingRunner.runSafely(errorCallback ?: config.errorCallback?.get()) {
            apiClient.postAdRequest(endPoint, eventMap)
          }
            if (result != null) {
                return result
            }
    } catch (e: Exception) {
          // Only ERROR_BAD_URL is reported and skips storage. Other exceptions fall through and
          // are queued when skipLocalStorage is false.
          if (e is ApiErrorException && e.errorCode == "ERROR_BAD_URL"){
              (errorCallback ?: config.errorCallback?.get())?.onError(e.errorCode, e.errorMessage)
              return null
          }
    }
    // Reached after a null result or a non-bad-URL exception.
    if (!skipLocalStorage) {
      storeEventLocally(endPoint, eventMap)
    }
    return null
  }

  fun storeEventLocally(endPoint: String, eventMap: Map<String, Any?>) {
    // Events without a string cli_ubid are dropped; product events keep an empty uclid.
    val cliUbid = eventMap["cli_ubid"] as? String ?: return
    val uclid = eventMap["uclid"] as? String ?: ""
    // Click endpoints are labelled "ad_click", event endpoints use the map's event_name, and any
    // other endpoint is dropped.
    val eventName =
        when {
          endPoint.contains("/aclick") -> "ad_click"
          endPoint.contains("/events") -> eventMap["event_name"] as? String ?: "unknown"
          else -> return // Unknown endpoint, don't store
        }

    val trackingParamsBuilder = TrackingParams.builder()
    eventMap.forEach { (key, value) ->
      when (key) {
        "client_id",
        "cli_ubid",
        "event_name",
        "os_name",
        "os_version",
        "event_time" -> {}
        "sku_id" -> trackingParamsBuilder.skuId(value.toString())
        "product_prices" -> trackingParamsBuilder.productPrices(value.toString())
        "product_quantities" -> trackingParamsBuilder.productQuantities(value.toString())
        "seller_id" -> trackingParamsBuilder.sellerId(value.toString())
        "uclid" -> trackingParamsBuilder.uclid(value.toString())
        "position" -> if (value is Int) trackingParamsBuilder.position(value)
        "video_view_sec" -> if (value is Float) trackingParamsBuilder.videoViewSec(value)
        "video_duration_sec" -> if (value is Float) trackingParamsBuilder.videoDurationSec(value)
        else -> value?.let { trackingParamsBuilder.add(key, it) }
      }
    }

    val trackingParams = trackingParamsBuilder.build()
    val queue = eventBatchQueue
    // Once the queue is shut down, events are discarded rather than persisted.
    if (queue.isShutdown.get()) {
      if (InitFlags.isInitialized) {
        Log.d("EventBatchQueue", "Queue is shutdown, ignoring failed event: $uclid")
      }
      return
    }
    val event =
        QueuedEvent(
            cliUbid = cliUbid,
            uclid = uclid,
            trackingParams = trackingParams,
            timestamp = System.currentTimeMillis(),
            eventType = eventName,
        )

    // Persist the event in the background when storage is available.
    val storage = queue.persistentStorage
    // Persisting runs on the queue's own scope, so this method returns before the write finishes.
    if (storage != null) {
      queue.queueScope.launch { persistEvent(queue, storage, event) }
    } else if (InitFlags.isInitialized) {
      Log.d("EventBatchQueue", "multiClientStorage is null! Cannot persist event: $uclid")
    }
    // compareAndSet lets only the first event of a batch reset lastBatchTime and replace the timer
    // job. Later events join the running timer.
    if (queue.batchTimerActive.compareAndSet(false, true)) {
      queue.lastBatchTime.set(System.currentTimeMillis())
      queue.timerJob?.cancel()
      queue.timerJob = queue.queueScope.launch { queue.runFlushTimer() }
    }
  }

  suspend fun sendEvent(
      cliUbid: String,
      eventName: String,
      params: TrackingParams,
      errorCallback: ErrorCallback?
  ): Any? {
    // The map is built the same way as in registerAdClickEvent, with base fields first and params
    // overriding them.
    val eventMap =
        mutableMapOf<String, Any?>(
            "client_id" to config.clientId,
            "cli_ubid" to cliUbid,
            "event_time" to System.currentTimeMillis(),
        )
    // With "ad_click" the map carries no event_name, so storeEventLocally would label it "unknown"
    // on an events endpoint.
    if (eventName != "ad_click") eventMap["event_name"] = eventName

    params.toMap().forEach { (key, value) -> eventMap[key] = value }
    // Goes through sendWithRetry to {eventTrackingHost}/events, so the event is queued when
    // batching is on or when the request fails.
    return ErrorHandlingRunner.runSafely(errorCallback ?: config.errorCallback?.get()) {
          // The registrar passes itself, so postEvents can reach this instance's config and queue.
          postEvents(this, eventMap, errorCallback)
    }
  }
}
