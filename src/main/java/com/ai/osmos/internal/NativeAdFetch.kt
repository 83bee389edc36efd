package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.utils.error.ErrorCallback

internal suspend fun AdRendererImpl.fetchNativeAd(
    cliUbid: String,
    adCount: Int,
    skuIds: List<String?>?,
    pageName: String?,
    filter: ProductAdsFilter?,
    callback: ErrorCallback?
): Any? {
    val result = delegate.fetchPlaPurchasePageAds(cliUbid, adCount, skuIds, pageName, filter, callback)
    // A null result returns null. A non-null result that is not a Map throws ClassCastException.
    val resultMap = result as Map<*, *>? ?: return null
    val responseMap = resultMap["response"] as? Map<*, *>
    val rawData = responseMap?.get("data") as? String
    // Missing or blank data gives an empty map rather than null, so callers can tell "no response"
    // apart from "nothing to show".
    if (rawData.isNullOrBlank()) {
        return emptyMap<Any, Any>()
    }
    // Only an ad count above 1 selects the carousel format. An ad count of 0, 1 or negative gets a single
    // native ad.
    return if (adCount > 1) {
        this.parseNativeAdResponse(rawData, cliUbid, NativeAdFormat.NativeCarouselAd)
    } else {
        this.parseNativeAdResponse(rawData, cliUbid, NativeAdFormat.NativeAd)
    }
}
