/*
 * Builds a request body for a TPA product-ads request, POSTs it to the product ads host and
 * returns the executor's map result.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter

internal class TpaAdsRequest(
    private val apiClient: ApiClient,
    private val config: AdsConfig,
    private val cliUbid: String,
    private val productCount: Int,
    private val skuIds: List<String>,
    private val pageName: String?,
    private val filter: ProductAdsFilter?,
) : suspend () -> Map<String, Any?> {
    override suspend fun invoke(): Map<String, Any?> {
        val clientId = config.clientId
        val filterMap = filter?.toMap() ?: emptyMap()

        // The fixed keys are set first, and page_name is added only when it is non-null.
        val body = mutableMapOf<String, Any?>(
            "cli_ubid" to cliUbid,
            "pcnt" to productCount,
            "page_type" to "TPA",
            "client_id" to clientId,
            "sku_ids" to skuIds,
        )
        pageName?.let { body["page_name"] = it }
        // Filter entries go in last, so any key they share with the body replaces its value.
        body.putAll(filterMap)

        // POSTs to the sda/v1 path under productAdsHost.
        return HttpRequestExecutor(HttpMethod.POST, "${config.productAdsHost}/sda/v1", body, apiClient, null).invoke()
    }
}
