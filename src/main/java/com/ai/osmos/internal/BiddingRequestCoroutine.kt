package com.ai.osmos.internal

import com.ai.osmos.models.ads.TargetingParamsBuilder

class BiddingRequestCoroutine(
    private val targetingParams: List<TargetingParam>?,
    private val client: AdFetcherImpl,
    private val placement: String,
    private val adUnit: String,
    private val format: Int,
    private val extras: List<Pair<String, Any?>>?
) {
    suspend fun fetch(): HttpResponse {
        // Missing targeting params become an empty map, so the request is still built.
        val params = targetingParams?.let { TargetingParamsBuilder.from(it).toMap() } ?: emptyMap<String, Any?>()
        val requestParams = RequestParams.buildRequestParams(
            client.config.clientId, true, placement,adUnit,
            format, extras, params
        )

        // Requests use the /v2/bsda path under the configured base URL. They are sent as a GET,
        // with both trailing arguments null.
        val baseUrl = "${client.config.baseUrl}/v2/bsda"
        val finalUrl = UrlBuilder.buildUrlWithParams(baseUrl, requestParams, client.config.secure)

        return client.helper.sendRequest(finalUrl, HttpMethod.GET, null, null)
    }
}
