/*
 * Turns the SDK's ad fetch calls into ApiClient requests: display ads by ad unit or by page type,
 * product listing ads for each page type, and the Tpa request. The page-specific methods build a
 * filter from their key argument (keyword, categories or SKU ids), merge it into any caller filter
 * and pass through fetchPlaAds with a fixed PlaPageType. All calls on one instance share a single
 * ApiClient, and every request carries the AdsConfig given at construction.
 */
package com.ai.osmos.internal

import android.util.Log

import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Each fetch logs its inputs, then delegates to ApiClient with this config inside
 * ErrorHandlingRunner.runSafely, so request failures are routed to onError (or, without one, to the
 * Builder's errorCallback).
 */
internal class AdFetcherImpl(private val config: AdsConfig) : AdFetcherSDKInterface {

  private val apiClient = ApiClient()

  /**
   * Whatever runSafely returns is passed back untyped as Any?, and callers must cast it
   * themselves.
   */
  override suspend fun fetchDisplayAdsWithAu(
    cliUbid: String?,
    pageType: String?,
    productCount: Int,
    adUnits: List<String?>?,
    targetingParams: List<Map<String, String>?>?,
    onError: ErrorCallback?
  ): Any? {

    // Logging is gated per line on InitFlags.isInitialized, so nothing is written to Logcat unless
    // debug is on.
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "cli_ubid = $cliUbid")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "page_type = $pageType")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "product_count = $productCount")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "ad_units = $adUnits")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "targeting_params = $targetingParams")

    // A callback passed to this call takes precedence over the config's callback. If the config
    // holds none, or its weak reference has been cleared, runSafely gets null.
    return ErrorHandlingRunner.runSafely(onError ?: config.errorCallback?.get()) {
      apiClient.requestDisplayAdsWithAu(config, cliUbid, pageType, productCount, adUnits, targetingParams)
    }
  }

  /**
   * Unlike the ad-unit variant, this one sends no ad units, and its targeting maps may hold null
   * values.
   */
  override suspend fun fetchDisplayAdsWithPt(
    cliUbid: String?,
    pageType: String?,
    productCount: Int,
    targetingParams: List<Map<String, String?>?>?,
    onError: ErrorCallback?
  ): Any? {

    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "cli_ubid = $cliUbid")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "page_type = $pageType")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "product_count = $productCount")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "targeting_params = $targetingParams")

    return ErrorHandlingRunner.runSafely(onError ?: config.errorCallback?.get()) {
      apiClient.requestDisplayAdsWithPt(config, cliUbid, pageType, productCount, targetingParams)
    }
  }

  override suspend fun fetchPlaAds(
    cliUbid: String?,
    type: PlaPageType,
    productCount: Int,
    pageName: String?,
    filter: ProductAdsFilter?,
    onError: ErrorCallback?
  ) : Any? {

    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "cli_ubid = $cliUbid")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "page_name = $pageName")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "page_type = ${type.pageTypeName}")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "product_count = $productCount")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "filters = $filter")

    return ErrorHandlingRunner.runSafely(onError ?: config.errorCallback?.get()) {
      // requestPlaAds takes the filter second, ahead of cliUbid, so the order differs from this
      // method's own parameters.
      apiClient.requestPlaAds(config, filter, cliUbid, type, productCount, pageName)
    }
  }

  /**
   * The home page adds no filter of its own, so the caller's filter is passed on unchanged.
   */
  override suspend fun fetchPlaHomePageAds(
    cliUbid: String?,
    productCount: Int,
    pageName: String?,
    filter: ProductAdsFilter?,
    onError: ErrorCallback?
  ) = fetchPlaAds(cliUbid, PlaPageType.HOME, productCount, pageName, filter, onError)

  /**
   * A single keyword is wrapped in a one-element list, so a null keyword becomes listOf(null)
   * rather than an empty list.
   */
  override suspend fun fetchPlaSearchPageAds(
    cliUbid: String?,
    productCount: Int,
    keyword: String?,
    pageName: String?,
    filter: ProductAdsFilter?,
    onError: ErrorCallback?
  ) = fetchPlaAds(cliUbid, PlaPageType.SEARCH, productCount, pageName, ProductAdsFilter.keywords(listOf(keyword)).let {
    // With no caller filter, the keyword filter is used alone. Otherwise the caller's filter is
    // the receiver of mergeFilters and the keyword filter is its argument.
    filter?.mergeFilters(it) ?: it
  }, onError)

  /**
   * The categories list is handed to ProductAdsFilter.categories as given, including null or
   * empty.
   */
  override suspend fun fetchPlaCategoryPageAds(
    cliUbid: String?,
    productCount: Int,
    categories: List<String?>?,
    pageName: String?,
    filter: ProductAdsFilter?,
    onError: ErrorCallback?
  ) = fetchPlaAds(cliUbid, PlaPageType.CATEGORY, productCount, pageName, ProductAdsFilter.categories(categories).let {
    filter?.mergeFilters(it) ?: it
  }, onError)

  override suspend fun fetchPlaProductPageAds(
    cliUbid: String?,
    productCount: Int,
    skuIds: List<String?>?,
    pageName: String?,
    filter: ProductAdsFilter?,
    onError: ErrorCallback?
  ) = fetchPlaAds(cliUbid, PlaPageType.PRODUCT, productCount, pageName, ProductAdsFilter.skuIds(skuIds).let {
    filter?.mergeFilters(it) ?: it
  }, onError)

  /**
   * This builds the same SKU filter as fetchPlaProductPageAds and differs only in
   * PlaPageType.PURCHASE.
   */
  override suspend fun fetchPlaPurchasePageAds(
    cliUbid: String?,
    productCount: Int,
    skuIds: List<String?>?,
    pageName: String?,
    filter: ProductAdsFilter?,
    onError: ErrorCallback?
  ) = fetchPlaAds(cliUbid, PlaPageType.PURCHASE, productCount, pageName, ProductAdsFilter.skuIds(skuIds).let {
    filter?.mergeFilters(it) ?: it
  }, onError)
  /**
   * Bypasses fetchPlaAds: the SKU ids go to requestTpaAds next to the caller's filter, not merged
   * into it.
   */
  override suspend fun fetchTpaPageAds(
    cliUbid: String?,
    productCount: Int,
    skuIds: List<String?>?,
    pageName: String?,
    filter: ProductAdsFilter?,
    onError: ErrorCallback?
  ): Any? {

    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "cli_ubid = $cliUbid")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "page_name = $pageName")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "product_count = $productCount")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "sku_ids = $skuIds")
    if (InitFlags.isInitialized) Log.d("OSMOS_SDK", "filters = $filter")

    return ErrorHandlingRunner.runSafely(onError ?: config.errorCallback?.get()) {
      apiClient.requestTpaAds(config, cliUbid, productCount, skuIds, pageName, filter)
    }
  }
}
