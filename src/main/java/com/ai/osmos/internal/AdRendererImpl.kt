package com.ai.osmos.internal

import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Display fetches go through the AdFetcherImpl built from config. Native PLA fetches go through
 * per-page action objects that receive this renderer. Every fetch runs inside
 * ErrorHandlingRunner.runSafely with the caller's callback.
 */
internal class AdRendererImpl(config: AdsConfig) : AdRendererInterface {
    val delegate = AdFetcherImpl(config)

    override fun parseDisplayAdResponse(
        adData: String,
        cliUbid: String,
        adFormat: DisplayAdFormat
    ): Map<String, Any>? {
        // Blank input, including whitespace-only input, returns an empty map without calling the
        // mapper.
        if (adData.isBlank()) return emptyMap()
        // Parse failures are not sent to any callback. They are rethrown as ApiErrorException with code
        // ERROR_PARSING_AD_DATA, and the original exception is kept as the cause.
        return try {
            AdResponseMapper(adData, cliUbid, adFormat).invoke()
        } catch (e: Exception) {
            throw ApiErrorException("ERROR_PARSING_AD_DATA", "Error parsing ad data", e)
        }
    }

    override suspend fun fetchBannerAdsWithAu(
        cliUbid: String?,
        placementId: String?,
        pageType: String?,
        targetingParams: List<String?>?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            // Single-creative formats always request a count of 1. Only the multi-ad carousel
            // passes a caller-supplied count.
            delegate.fetchDisplayAdsWithAu(
                cliUbid, placementId, pageType, 1, targetingParams, callback, DisplayAdFormat.Banner
            )
        }
    }

    override suspend fun fetchPdaAdWithAu(
        cliUbid: String?,
        placementId: String?,
        pageType: String?,
        targetingParams: List<String?>?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            delegate.fetchDisplayAdsWithAu(
                cliUbid, placementId, pageType, 1, targetingParams, callback, DisplayAdFormat.PDA
            )
        }
    }

    override suspend fun fetchCarouselAdWithAu(
        cliUbid: String?,
        placementId: String?,
        pageType: String?,
        targetingParams: List<String?>?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            delegate.fetchDisplayAdsWithAu(
                cliUbid, placementId, pageType, 1, targetingParams, callback, DisplayAdFormat.Carousel
            )
        }
    }

    override suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String?,
        placementId: String?,
        pageType: String?,
        productCount: Int,
        targetingParams: List<String?>?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            // productCount is passed through unchanged as the requested ad count.
            delegate.fetchDisplayAdsWithAu(
                cliUbid, placementId, pageType, productCount, targetingParams, callback, DisplayAdFormat.MultiAdCarousel
            )
        }
    }

    override fun parseNativeAdResponse(
        adData: String,
        cliUbid: String,
        adFormat: NativeAdFormat
    ): Map<String, Any>? {
        // Only the empty string short-circuits here. Whitespace-only input still reaches the
        // parser, and any failure there becomes an ApiErrorException.
        if (adData.isEmpty()) return emptyMap()
        return try {
            ParseNativeAdsAction(adData, cliUbid, adFormat).invoke()
        } catch (e: Exception) {
            throw ApiErrorException("ERROR_PARSING_AD_DATA", "Error parsing ad data", e)
        }
    }

    override suspend fun fetchNativePlaCategoryPageAds(
        adUnit: String?,
        size: Int,
        categoryValues: List<String?>?,
        pla_category_sub_type: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            // The action gets this renderer and the same callback, so it can report its own
            // failures as well as runSafely's.
            PlaCategoryAdsLambda(
                this@AdRendererImpl,
                adUnit,
                size,
                categoryValues,
                pla_category_sub_type,
                adsFilterKeys,
                callback
            ).invoke()
        }
    }

    override suspend fun fetchNativePlaTpaPageAds(
        adUnit: String?,
        size: Int,
        tpaValues: List<String?>?,
        pla_tpa_sub_type: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            TpaAdsFetch(
                this@AdRendererImpl,
                adUnit,
                size,
                tpaValues,
                pla_tpa_sub_type,
                adsFilterKeys,
                callback
            ).invoke()
        }
    }

    override suspend fun fetchNativePlaHomePageAds(
        adUnit: String?,
        size: Int,
        pla_category_sub_type: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            PlaAdsFetchLambda(this@AdRendererImpl, adUnit, size, pla_category_sub_type, adsFilterKeys, callback)
                .invoke()
        }
    }

    override suspend fun fetchNativePlaSearchPageAds(
        adUnit: String?,
        size: Int,
        pla_category_sub_type: String?,
        pageNumber: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            PlaSearchAdsFetch(
                this@AdRendererImpl,
                adUnit,
                size,
                pla_category_sub_type,
                pageNumber,
                adsFilterKeys,
                callback
            ).invoke()
        }
    }

    override suspend fun fetchNativePlaProductPageAds(
        adUnit: String?,
        size: Int,
        product_ids: List<String?>?,
        pageType: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            PlaProductAdsLoader(
                this@AdRendererImpl,
                adUnit,
                size,
                product_ids,
                pageType,
                adsFilterKeys,
                callback
            ).invoke()
        }
    }

    override suspend fun fetchNativePlaPurchasePageAds(
        adUnit: String?,
        size: Int,
        product_ids: List<String?>?,
        pageType: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback) {
            NativeAdFetchLambda(
                this@AdRendererImpl,
                adUnit,
                size,
                product_ids,
                pageType,
                adsFilterKeys,
                callback
            ).invoke()
        }
    }

    override suspend fun fetchNativePlaAds(
        adUnit: String?,
        pageType: PlaPageType?,
        size: Int,
        keyword: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ) = ErrorHandlingRunner.runSafely(callback) {
        PlaAdsFetchAction(this, adUnit, pageType, size, keyword, adsFilterKeys, callback).invoke()
    }
}
