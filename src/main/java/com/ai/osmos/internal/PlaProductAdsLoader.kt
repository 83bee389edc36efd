/*
 * Fetches product-page ads through the service delegate and turns the string at response.data into
 * native ads.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.utils.error.ErrorCallback

internal class PlaProductAdsLoader(val service: AdRendererImpl, val cliUbid: String, val adCount: Int, val skuIds: List<String?>?,
            val pageName: String?, val productFilter: ProductAdsFilter?, val errorCallback: ErrorCallback?) {
    suspend fun load(): Any? {
        val result = service.delegate.fetchPlaProductPageAds(
            cliUbid = cliUbid,
            productCount = adCount,
            skuIds = skuIds,
            pageName = pageName,
            filter = productFilter,
            onError = errorCallback
        )

        return result?.let { response ->
            val dataString = ((response as? Map<*, *>)?.get("response") as? Map<*, *>)?.get("data") as? String
            // A null fetch result returns null, and a missing or blank data string returns an
            // empty map. Otherwise adCount picks the format: for example, 3 gives
            // NativeCarouselAd, while 1 or 0 gives NativeAd.
            if (dataString.isNullOrBlank()) emptyMap<String, Any>()
            else if (adCount > 1) service.parseNativeAdResponse(dataString, cliUbid, NativeAdFormat.NativeCarouselAd)
            else service.parseNativeAdResponse(dataString, cliUbid, NativeAdFormat.NativeAd)
        }
    }
}
