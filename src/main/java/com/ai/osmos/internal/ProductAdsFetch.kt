package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.PlaPageType

internal suspend fun ApiClient.fetchProductAds(
    config: AdsConfig,
    filter: ProductAdsFilter?,
    cliUbid: String,
    pageType: PlaPageType,
    productCount: Int,
    pageName: String?,
): Map<String, Any?> {
    val filterParams = filter?.toMap() ?: emptyMap()

    val params = buildMap<String, Any?> {
        put("cli_ubid", cliUbid)
        put("page_type", pageType.pageTypeName)
        // The product count is sent as a string under pcnt.
        put("pcnt", productCount.toString())
        put("client_id", config.clientId)
        // page_name is omitted when null or empty.
        if (!pageName.isNullOrEmpty()) put("page_name", pageName)

        // List values are sent as array parameters ("key[]").
        for ((key, value) in filterParams) {
            // Filter entries are added after the base keys, so a non-list key with the same name
            // replaces a base value. A list under "tags" is sent as "tags[]".
            if (value is List<*>) put("$key[]", value) else put(key, value)
        }
    }

    val fullUrl = AdUrlBuilder.buildUrlWithParams(
        baseUrl = config.productAdsHost + "/sda",
        additionalParams = params,
        includeAdvertisingId = config.shareAdvertisingId,
    )

    return HttpRequestCoroutine(HttpMethod.GET, fullUrl, null, this, null).invoke()
}
