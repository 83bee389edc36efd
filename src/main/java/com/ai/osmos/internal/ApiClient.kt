package com.ai.osmos.internal

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.PlaPageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

internal class ApiClient {

    private val okHttpClient by lazy(HttpClientFactory)
    
    companion object {
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    }

    /** The client every request of this ApiClient goes through. */
    internal fun getOkHttpClient(): OkHttpClient = okHttpClient

    /**
     * GET {displayAdsHost}/v2/bsda for the given ad units. Runs on the IO dispatcher; any failure
     * leaves as ApiErrorException (see HttpRequestExecutor).
     */
    suspend fun requestDisplayAdsWithAu(
        config: AdsConfig,
        cliUbid: String?,
        pageType: String?,
        productCount: Int,
        adUnits: List<String?>?,
        targetingParams: List<Map<String, String>?>?
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        BiddingRequest(
            targetingParams, this@ApiClient, config, cliUbid ?: "", pageType ?: "", productCount, adUnits
        ).fetch()
    }

    /**
     * GET {displayAdsHost}/v2/bsda/pt for the page type, without ad units. Runs on the IO
     * dispatcher; any failure leaves as ApiErrorException.
     */
    suspend fun requestDisplayAdsWithPt(
        config: AdsConfig,
        cliUbid: String?,
        pageType: String?,
        productCount: Int,
        targetingParams: List<Map<String, String?>?>?
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        TargetingRequest(targetingParams, this@ApiClient, config, cliUbid ?: "", pageType ?: "", productCount).send()
    }

    /**
     * GET {productAdsHost}/sda for one PLA page type with its filter. Runs on the IO dispatcher;
     * any failure leaves as ApiErrorException.
     */
    suspend fun requestPlaAds(
        config: AdsConfig,
        filter: ProductAdsFilter?,
        cliUbid: String?,
        type: PlaPageType,
        productCount: Int,
        pageName: String?
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        fetchProductAds(config, filter, cliUbid ?: "", type, productCount, pageName)
    }

    /**
     * POST {productAdsHost}/sda/v1 with the TPA body. Null sku ids are left out. Runs on the IO
     * dispatcher; any failure leaves as ApiErrorException.
     */
    suspend fun requestTpaAds(
        config: AdsConfig,
        cliUbid: String?,
        productCount: Int,
        skuIds: List<String?>?,
        pageName: String?,
        filter: ProductAdsFilter?
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        TpaAdsRequest(
            this@ApiClient, config, cliUbid ?: "", productCount, skuIds.orEmpty().filterNotNull(), pageName, filter
        ).invoke()
    }

    /**
     * POST of the event map as JSON to a tracking URL (/aclick, /events). Runs on the IO
     * dispatcher; a non-2xx status or any failure leaves as ApiErrorException (see
     * HttpRequestExecutor).
     */
    suspend fun postAdRequest(
        url: String,
        body: Map<String, Any?>
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        HttpRequestExecutor(HttpMethod.POST, url, body, this@ApiClient, null)()
    }

    /**
     * Never throws. Any method other than GET is sent as POST. A completed call, whatever its HTTP
     * code, yields a status map. Any failure yields the exception message as a plain string.
     */
    suspend fun sendRequest(
        url: String,
        method : HttpMethod,
        headers: Map<String, Any>?,
        body: Map<String, Any?>?
    ): Any? {
        return withContext(Dispatchers.IO) {
            try {
                val response = if (method == HttpMethod.GET) {
                    val request = buildRequest(url, "GET", headers, body)
                    okHttpClient.newCall(request).execute()
                } else {
                    val request = buildRequest(url, "POST", headers, body)
                    okHttpClient.newCall(request).execute()
                }
                // use closes the response after reading. An absent body is read as an empty
                // string.
                response.use { resp ->
                    buildResponse(resp.code, resp.body?.string() ?: "")
                }
            } catch (e: Exception) {
                e.localizedMessage ?: e.toString()
            }
        }
    }

    internal fun buildRequest(
        url: String,
        method: String,
        headers: Map<String, Any>?,
        body: Map<String, Any?>?
    ): Request {
        val builder = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
        headers?.forEach { (key, value) ->
            builder.addHeader(key, value.toString())
        }
        // Method names match case-insensitively. A GET ignores the body, and a null or empty POST
        // body is sent as "{}".
        when (method.uppercase()) {
            "GET" -> builder.get()
            "POST" -> {
                val jsonBody = body?.takeIf { it.isNotEmpty() }?.let {
                    JSONObject(it).toString()
                } ?: "{}"
                val requestBody = RequestBody.create(jsonMediaType, jsonBody)
                builder.post(requestBody)
            }

            else -> throw IllegalArgumentException("Unsupported HTTP method: $method")
        }

        return builder.build()
    }

    /**
     * status is true for every received response, including 4xx and 5xx codes.
     */
    internal fun buildResponse(code: Int, data: String): Map<String, Any?> =
        mapOf(
            "status" to true,
            "response" to mapOf("code" to code, "data" to data),
            "error" to JSONObject.NULL
        )
}
