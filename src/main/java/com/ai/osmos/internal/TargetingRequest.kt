package com.ai.osmos.internal

import com.ai.osmos.models.ads.TargetingQueryParams

internal class TargetingRequest(
    private val targetingParams: List<Map<String, String?>?>?,
    private val client: ApiClient,
    private val config: AdsConfig,
    private val cliUbid: String,
    private val pageType: String,
    val productCount: Int
) {
    suspend fun send(): Map<String, Any?> {
        // Null targetingParams means no extra query parameters are sent, not an error.
        val customParams = targetingParams?.let { TargetingQueryParams.from(it).toMap() } ?: emptyMap()
        val params = RequestParams.buildRequestParams(
            config.clientId,
            false,
            cliUbid = cliUbid,
            pageType = pageType,
            pcntAu = productCount,
            extra = customParams
        )
        val targetingUrl = AdUrlBuilder.buildUrlWithParams(
            "${config.displayAdsHost}/v2/bsda/pt",
            params, config.shareAdvertisingId
        )
        // Plain GET with no body; the response map is returned unchanged.
        return HttpRequestExecutor(HttpMethod.GET, targetingUrl, null, client, null).invoke()
    }
}
