/*
 * Fetches home-page product ads through the service delegate, pulls the "data" string out of the
 * nested response map, and parses it as a single native ad or a carousel. It returns null when the
 * delegate gives no map, and an empty map when there is no usable data.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback

internal suspend fun fetchPlaAdsResponse(
    service: AdRendererImpl,
    cliUbid: String,
    adCount: Int,
    pageName: String?,
    productAdsFilter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
): Any? {
    // The delegate result is cast to a map, then "response" and then "data" are looked up; a
    // missing level or a value of another type makes data null.
    val data =
        (
            service.delegate.fetchPlaAds(
                cliUbid = cliUbid,
                type = PlaPageType.HOME,
                productCount = adCount,
                pageName = pageName,
                filter = productAdsFilter,
                onError = errorCallback,
            ) as Map<String, Any?>? ?: return null
        )["response"]
            .let { it as? Map<String, Any?> }
            ?.get("data")
            .let { it as? String }
    if (data == null || data.isBlank()) {
        return emptyMap<String, Any?>()
    }
    // The ad count picks the format: 3 gives a carousel, while 1 or 0 gives a single native ad.
    return if (adCount > 1) {
        service.parseNativeAdResponse(
            adData = data,
            cliUbid = cliUbid,
            adFormat = NativeAdFormat.NativeCarouselAd,
        )
    } else {
        service.parseNativeAdResponse(
            adData = data,
            cliUbid = cliUbid,
            adFormat = NativeAdFormat.NativeAd,
        )
    }
}
