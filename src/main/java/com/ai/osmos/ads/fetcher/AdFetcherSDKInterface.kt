package com.ai.osmos.ads.fetcher

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Contract for fetching raw ads from the ad server. Every fetch is suspend and returns the raw
 * response wrapper (`{"status", "response": {"code", "data"}, "error"}`), or null after a failure
 * has been reported to onError. The response data is not parsed here; pass it to
 * AdRendererInterface's parse methods.
 */
interface AdFetcherSDKInterface {

    // --- Display Ads ---
    suspend fun fetchDisplayAdsWithAu(
        cliUbid: String?,
        pageType: String?,
        productCount: Int,
        adUnits: List<String?>?,
        targetingParams: List<Map<String, String>?>? = null,
        onError: ErrorCallback? = null
    ): Any?

    suspend fun fetchDisplayAdsWithPt(
        cliUbid: String?,
        pageType: String?,
        productCount: Int,
        targetingParams: List<Map<String, String?>?>? = null,
        onError: ErrorCallback? = null
    ): Any?

    // --- Product (PLA) Ads ---
    suspend fun fetchPlaAds(
        cliUbid: String?,
        type: PlaPageType,
        productCount: Int,
        pageName: String? = null,
        filter: ProductAdsFilter? = null,
        onError: ErrorCallback? = null
    ): Any?

    suspend fun fetchPlaHomePageAds(
        cliUbid: String?,
        productCount: Int,
        pageName: String? = null,
        filter: ProductAdsFilter? = null,
        onError: ErrorCallback? = null
    ): Any?

    suspend fun fetchPlaSearchPageAds(
        cliUbid: String?,
        productCount: Int,
        keyword: String?,
        pageName: String? = null,
        filter: ProductAdsFilter? = null,
        onError: ErrorCallback? = null
    ): Any?

    suspend fun fetchPlaCategoryPageAds(
        cliUbid: String?,
        productCount: Int,
        categories: List<String?>?,
        pageName: String? = null,
        filter: ProductAdsFilter? = null,
        onError: ErrorCallback? = null
    ): Any?

    suspend fun fetchPlaProductPageAds(
        cliUbid: String?,
        productCount: Int,
        skuIds: List<String?>?,
        pageName: String? = null,
        filter: ProductAdsFilter? = null,
        onError: ErrorCallback? = null
    ): Any?

    suspend fun fetchPlaPurchasePageAds(
        cliUbid: String?,
        productCount: Int,
        skuIds: List<String?>?,
        pageName: String? = null,
        filter: ProductAdsFilter? = null,
        onError: ErrorCallback? = null
    ): Any?

    suspend fun fetchTpaPageAds(
        cliUbid: String?,
        productCount: Int,
        skuIds: List<String?>?,
        pageName: String? = null,
        filter: ProductAdsFilter? = null,
        onError: ErrorCallback? = null
    ): Any?
}
