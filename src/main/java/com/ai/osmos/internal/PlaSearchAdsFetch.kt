/*
 * Fetches PLA search-page ads through the renderer's delegate and parses the returned payload into
 * a native ad or a carousel. A null delegate result yields null. A response without a non-blank
 * string at response.data yields an empty map, so callers can tell "no result" apart from "empty
 * payload".
 */
package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.utils.error.ErrorCallback

internal class PlaSearchAdsFetch(
    private val service: AdRendererImpl,
    private val cliUbid: String,
    private val adCount: Int,
    private val keyword: String?,
    private val pageName: String?,
    private val filter: ProductAdsFilter?,
    private val callback: ErrorCallback?
) {
    suspend fun fetch(): Any? {
        val raw = service.delegate.fetchPlaSearchPageAds(
            cliUbid, adCount, keyword, pageName, filter, callback
        ) ?: return null

        // Expects a shape like {"response": {"data": "..."}}; any other shape, or a data value
        // that is not a string, falls through to the empty map.
        val payload = ((raw as? Map<*, *>)?.get("response") as? Map<String, Any?>)?.get("data")
            ?.let { it as? String }
            ?.takeIf { it.isNotBlank() }
            ?: return mapOf<String, Any>()

        // More than one requested ad is parsed as a carousel. One or fewer is parsed as a single
        // native ad.
        return if (adCount > 1) {
            service.parseNativeAdResponse(payload, cliUbid, NativeAdFormat.NativeCarouselAd)
        } else {
            service.parseNativeAdResponse(payload, cliUbid, NativeAdFormat.NativeAd)
        }
    }
}
