/*
 * A suspend function object that fetches category-page product ads with its stored arguments, then
 * parses the JSON string found under response.data as native ads.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.utils.error.ErrorCallback

internal class PlaCategoryAdsFetch(
    private val service: AdRendererImpl,
    private val cliUbid: String,
    private val adCount: Int,
    private val categories: List<String?>?,
    private val pageName: String?,
    private val filter: ProductAdsFilter?,
    private val errorCallback: ErrorCallback?
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val raw = service.delegate.fetchPlaCategoryPageAds(
            cliUbid, adCount, categories, pageName, filter, errorCallback
        ) ?: return null
        val innerResponse = (raw as? Map<*, *>)?.get("response") as? Map<*, *>
        val rawJson = innerResponse?.get("data") as? String
        // A null fetch gives null; a missing or blank data string gives an empty map instead.
        if (rawJson.isNullOrBlank()) return emptyMap<String, Any?>()
        // An adCount of 3 parses as NativeCarouselAd; 1, 0 or less parse as NativeAd.
        return if (adCount > 1) {
            service.parseNativeAdResponse(rawJson, cliUbid, NativeAdFormat.NativeCarouselAd)
        } else {
            service.parseNativeAdResponse(rawJson, cliUbid, NativeAdFormat.NativeAd)
        }
    }
}
