package com.ai.osmos.internal

import com.ai.osmos.models.ads.TargetingParamsBuilder

internal class TargetingRequest(
    private val params: List<Map<String, String?>?>?,
    private val client: ApiClient,
    private val config: AdsConfig,
    private val query: String,
    private val locale: String,
    val page: Int
) {
    suspend fun send(): Map<String, Any?> {
        // Null params means no extra query parameters are sent, not an error.
        val customParams = params?.let { TargetingParamsBuilder.from(it).toMap() } ?: emptyMap()
        // Shadows the constructor's params from here on.
        val params = RequestParams.buildRequestParams(
            config.clientId,
            false,
            cliUbid = query,
            pageType = locale,
            pcntAu = page,
            extra = customParams
        )
        val targetingUrl = AdUrlBuilder.buildUrlWithParams(
            "${config.displayAdsHost}/v2/bsda/pt",
            params, config.shareAdvertisingId
        )
        // Plain GET with no body; the response map is returned unchanged.
        return HttpRequestCoroutine(HttpMethod.GET, targetingUrl, null, client, null).invoke()
    }
}
