package com.ai.osmos.internal

import com.ai.osmos.models.ads.TargetingParamsBuilder

internal class TargetingRequest(
    private val params: List<String>?,
    private val config: AdFetcherImpl,
    private val query: String,
    private val locale: String,
    val page: Int
) {
    suspend fun send(): Any? {
        // Null params means no extra query parameters are sent, not an error.
        val customParams = params?.let { TargetingParamsBuilder.from(it).toMap() } ?: emptyMap()
        // Shadows the constructor's params from here on.
        val params = RequestParams.buildRequestParams(
            config.config.label,
            false,
            query = query,
            locale = locale,
            page = page,
            extraQueryParams = customParams
        )
        val targetingUrl = AdUrlBuilder.buildUrlWithParams(
            "${config.config.query}/v2/bsda/pt",
            params, config.config.config
        )
        // Plain GET with no body; the result of sendRequest is returned unchanged.
        return config.helper.sendRequest(targetingUrl, HttpMethod.GET, null, null)
    }
}
