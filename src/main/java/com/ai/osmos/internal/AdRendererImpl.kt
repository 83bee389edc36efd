/*
 * Implements the renderer contract with two synchronous parse methods and eleven suspend fetch
 * methods. The parse methods turn a raw ad response string into a string-keyed map, return an
 * empty map for empty input, and involve no callback. Each fetch method hands its arguments to one
 * helper, either a class instance or a top-level function, and casts that helper's result to
 * Map<String, Any>?. The runner receives the caller's callback or the config's fallback. The
 * helper always receives the caller's own callback unchanged, so it may receive null even when the
 * runner holds the fallback.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Display fetches go through the AdFetcherImpl built from config. Native PLA fetches go through
 * per-page action objects that receive this renderer. Every fetch runs inside
 * ErrorHandlingRunner.runSafely with the caller's callback, or the Builder's when the caller gives none.
 */
internal class AdRendererImpl(private val config: AdsConfig) : AdRendererInterface {
    /**
     * Built eagerly, once per renderer, from the same config that also supplies the fallback error
     * callback.
     */
    val delegate = AdFetcherImpl(config)

    override fun parseDisplayAdResponse(
        adData: String,
        cliUbid: String,
        adFormat: DisplayAdFormat?
    ): Map<String, Any>? {
        // Blank input, including whitespace-only text such as "  ", returns an empty map, not
        // null, and never reaches AdResponseMapper.
        if (adData.isBlank()) return emptyMap()
        // Parse failures are not sent to any callback. They are rethrown as ApiErrorException with code
        // ERROR_PARSING_AD_DATA, and the original exception is kept as the cause.
        // A null format is parsed as a single ad, the same as Banner.
        return try {
            AdResponseMapper(adData, cliUbid, adFormat ?: DisplayAdFormat.Banner).invoke()
        } catch (e: Exception) {
            throw ApiErrorException("ERROR_PARSING_AD_DATA", "Error parsing ad data", e)
        }
    }

    override suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String?,
        placementId: String,
        targetingParams: List<TargetingParams>?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        // When the caller passes no callback and config.errorCallback is null or its get() yields
        // null, the runner gets null. A Banner request always asks for exactly 1 ad.
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            displayAdsFetch(
                placementId, this@AdRendererImpl, cliUbid, pageType, 1, targetingParams?.map { it.toMap() }, callback,
                DisplayAdFormat.Banner
            ) as Map<String, Any>?
        }
    }

    override suspend fun fetchPdaAdWithAu(
        cliUbid: String,
        pageType: String?,
        placementId: String,
        targetingParams: List<TargetingParams>?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        // Same flow as Banner with the count fixed at 1. Only the DisplayAdFormat passed to
        // displayAdsFetch differs.
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            displayAdsFetch(
                placementId, this@AdRendererImpl, cliUbid, pageType, 1, targetingParams?.map { it.toMap() }, callback,
                DisplayAdFormat.PDA
            ) as Map<String, Any>?
        }
    }

    override suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String?,
        placementId: String,
        targetingParams: List<TargetingParams>?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        // Same flow again with a count of 1 and the Carousel format.
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            displayAdsFetch(
                placementId, this@AdRendererImpl, cliUbid, pageType, 1, targetingParams?.map { it.toMap() }, callback,
                DisplayAdFormat.Carousel
            ) as Map<String, Any>?
        }
    }

    override suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String?,
        placementId: String,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        // This is the only display fetch whose ad count comes from the caller. With productCount
        // 5, displayAdsFetch receives 5 where the other three formats pass 1.
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            displayAdsFetch(
                placementId, this@AdRendererImpl, cliUbid, pageType, productCount, targetingParams?.map { it.toMap() },
                callback, DisplayAdFormat.MultiAdCarousel
            ) as Map<String, Any>?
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
        adUnit: String,
        size: Int,
        categoryValues: List<String>,
        pla_category_sub_type: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        // The category page goes through the PlaCategoryAdsFetch class invoked as a function.
        // categoryValues is passed through as given, with no conversion.
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            PlaCategoryAdsFetch(
                this@AdRendererImpl,
                adUnit,
                size,
                categoryValues,
                pla_category_sub_type,
                adsFilterKeys,
                callback
            ).invoke() as Map<String, Any>?
        }
    }

    override suspend fun fetchNativePlaTpaPageAds(
        adUnit: String,
        size: Int,
        tpaValues: List<Any>,
        pla_tpa_sub_type: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        // tpaValues can hold any type and is turned into strings first. For example, [42, "x"]
        // becomes ["42", "x"] before TpaAdsFetch.fetch runs.
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            TpaAdsFetch(
                this@AdRendererImpl,
                adUnit,
                size,
                tpaValues.map { it.toString() },
                pla_tpa_sub_type,
                adsFilterKeys,
                callback
            ).fetch() as Map<String, Any>?
        }
    }

    override suspend fun fetchNativePlaHomePageAds(
        adUnit: String,
        size: Int,
        pla_category_sub_type: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        // The home page has no page-specific values. It calls the top-level fetchPlaAdsResponse
        // with only the ad unit, size, sub type and filters.
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            fetchPlaAdsResponse(this@AdRendererImpl, adUnit, size, pla_category_sub_type, adsFilterKeys, callback)
                as Map<String, Any>?
        }
    }

    override suspend fun fetchNativePlaSearchPageAds(
        adUnit: String,
        size: Int,
        pla_category_sub_type: String,
        pageNumber: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        // Unlike the other PLA methods, the sub type here is non-null. pageNumber is an optional
        // string and is passed on unparsed.
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            PlaSearchAdsFetch(
                this@AdRendererImpl,
                adUnit,
                size,
                pla_category_sub_type,
                pageNumber,
                adsFilterKeys,
                callback
            ).fetch() as Map<String, Any>?
        }
    }

    override suspend fun fetchNativePlaProductPageAds(
        adUnit: String,
        size: Int,
        product_ids: List<String>,
        pageType: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        // The product page goes through PlaProductAdsLoader.load, passing product_ids and the
        // optional pageType.
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            PlaProductAdsLoader(
                this@AdRendererImpl,
                adUnit,
                size,
                product_ids,
                pageType,
                adsFilterKeys,
                callback
            ).load() as Map<String, Any>?
        }
    }

    override suspend fun fetchNativePlaPurchasePageAds(
        adUnit: String,
        size: Int,
        product_ids: List<String>,
        pageType: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ): Map<String, Any>? {
        return ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
            // The purchase page takes the same arguments as the product page but goes through
            // fetchNativeAd, with no renderer argument passed explicitly.
            fetchNativeAd(
                adUnit,
                size,
                product_ids,
                pageType,
                adsFilterKeys,
                callback
            ) as Map<String, Any>?
        }
    }

    override suspend fun fetchNativePlaAds(
        adUnit: String,
        pageType: PlaPageType,
        size: Int,
        keyword: String?,
        adsFilterKeys: ProductAdsFilter?,
        callback: ErrorCallback?
    ) = ErrorHandlingRunner.runSafely(callback ?: config.errorCallback?.get()) {
        // This generic entry takes the page as a PlaPageType value rather than one method per
        // page. It has an expression body, so its return type is whatever runSafely yields.
        PlaAdsFetchAction(this, adUnit, pageType, size, keyword, adsFilterKeys, callback).invoke()
            as Map<String, Any>?
    }
}
