/*
 * Fetches TPA page ads for the given SKU ids through the renderer's delegate and parses the
 * payload into a native ad or a carousel. A null delegate result yields null. A response without a
 * non-blank string at response.data yields an empty map, so callers can tell "no result" apart
 * from "empty payload".
 */
package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.utils.error.ErrorCallback

internal class TpaAdsFetch(
    private val renderer: AdRendererImpl,
    private val cliUbid: String,
    private val productCount: Int,
    private val skuIds: List<String?>?,
    private val pageName: String?,
    private val filter: ProductAdsFilter?,
    private val callback: ErrorCallback?
) {
    suspend fun fetch(): Any? {
        val raw = renderer.delegate.fetchTpaPageAds(
            cliUbid, productCount, skuIds, pageName, filter, callback
        ) ?: return null

        // Expects a shape like {"response": {"data": "..."}}; a missing key, a non-string value or
        // a blank string returns an empty map instead.
        val payload = ((raw as? Map<*, *>)?.get("response") as? Map<*, *>)?.get("data")
            ?.let { it as? String }
            ?.takeIf { it.isNotBlank() }
            ?: return mapOf<String, Any>()

        // A productCount above 1 selects the carousel format. Anything else selects a single
        // native ad.
        return if (productCount > 1) {
            renderer.parseNativeAdResponse(payload, cliUbid, NativeAdFormat.NativeCarouselAd)
        } else {
            renderer.parseNativeAdResponse(payload, cliUbid, NativeAdFormat.NativeAd)
        }
    }
}
