package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.utils.error.ErrorCallback

internal class TpaAdsFetch(
    private val service: AdRendererImpl,
    private val query: String,
    private val numberOfPages: Int,
    private val tpaProducts: List<String?>?,
    private val cursorId: String?,
    private val filter: ProductAdsFilter?,
    private val callback: ErrorCallback?
) {
    /**
     * Null from the delegate is passed through as null. A missing, non-string or blank
     * response.data gives an empty map instead.
     */
    suspend fun fetch(): Any? {
        val raw = service.delegate.fetchTpaPageAds(
            query, numberOfPages, tpaProducts, cursorId, filter, callback
        ) ?: return null

        val payload = ((raw as? Map<*, *>)?.get("response") as? Map<String, Any?>)?.get("data")
            ?.let { it as? String }
            ?.takeIf { it.isNotBlank() }
            ?: return mapOf<String, Any>()

        // A numberOfPages above 1 selects the carousel format. Anything else selects a single
        // native ad.
        return if (numberOfPages > 1) {
            service.parseNativeAdResponse(payload, query, NativeAdFormat.NativeCarouselAd)
        } else {
            service.parseNativeAdResponse(payload, query, NativeAdFormat.NativeAd)
        }
    }
}
