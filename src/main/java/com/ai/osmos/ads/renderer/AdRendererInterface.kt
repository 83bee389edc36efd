/*
 * Declares the contract an ad renderer fulfils: fetching native product-listing ads for different
 * page contexts, fetching display ads by ad unit, and turning raw ad data into maps. Every fetch
 * method is a suspend function, so it must be called from a coroutine. Each one takes the cliUbid
 * first and an optional ErrorCallback last, and returns a nullable map. The native fetches differ
 * in the page context they carry: a category list, SKU ids, a search keyword, nothing for the home
 * page, or a PlaPageType for the generic call. The two parse functions are plain, non-suspending
 * calls that take the ad data as a String along with the cliUbid and a format enum.
 */
package com.ai.osmos.ads.renderer

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Display fetches take a nullable page type string, a required ad unit and optional targeting
 * params, and only the multi-ad carousel also asks for a product count; parseDisplayAdResponse
 * accepts a null DisplayAdFormat while parseNativeAdResponse requires a NativeAdFormat.
 */
interface AdRendererInterface {

    // --- Native Ads ---
    suspend fun fetchNativePlaCategoryPageAds(
        cliUbid: String,
        productCount: Int,
        categories: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchNativePlaTpaPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchNativePlaHomePageAds(
        cliUbid: String,
        productCount: Int,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchNativePlaSearchPageAds(
        cliUbid: String,
        productCount: Int,
        keyword: String,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchNativePlaProductPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchNativePlaAds(
        cliUbid: String,
        pageType: PlaPageType,
        productCount: Int,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchNativePlaPurchasePageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    // --- Display Ads ---
    suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String?,
        adUnit: String,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPdaAdWithAu(
        cliUbid: String,
        pageType: String?,
        adUnit: String,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String?,
        adUnit: String,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String?,
        adUnit: String,
        productCount: Int,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    // --- Response Parsing ---
    fun parseNativeAdResponse(adData: String, cliUbid: String, adFormat: NativeAdFormat): Map<String, Any>?
    fun parseDisplayAdResponse(adData: String, cliUbid: String, adFormat: DisplayAdFormat?): Map<String, Any>?
}
