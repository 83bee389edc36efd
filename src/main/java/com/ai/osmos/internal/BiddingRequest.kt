package com.ai.osmos.internal

import com.ai.osmos.models.ads.TargetingQueryParams

internal class BiddingRequest(
    private val targetingParams: List<Map<String, String>?>?,
    private val client: ApiClient,
    private val config: AdsConfig,
    private val cliUbid: String,
    private val pageType: String,
    private val productCount: Int,
    private val adUnits: List<String?>?
) {
    suspend fun fetch(): Map<String, Any?> {
        // Missing targeting params become an empty map, so the request is still built.
        val params = targetingParams?.let { TargetingQueryParams.from(it).toMap() } ?: emptyMap<String, Any?>()
        val requestParams = RequestParams.buildRequestParams(
            config.clientId, true, cliUbid,pageType,
            productCount, adUnits, params
        )

        // Requests use the /v2/bsda path under the configured base URL. They are sent as a GET,
        // with no body and no extra headers.
        val baseUrl = "${config.displayAdsHost}/v2/bsda"
        val finalUrl = AdUrlBuilder.buildUrlWithParams(baseUrl, requestParams, config.shareAdvertisingId)

        return HttpRequestExecutor(HttpMethod.GET, finalUrl, null, client, null).invoke()
    }
}
