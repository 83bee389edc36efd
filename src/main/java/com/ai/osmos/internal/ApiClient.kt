package com.ai.osmos.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

internal class ApiClient {

    private val okHttpClient by lazy(HttpClientFactory.INSTANCE)
    
    companion object {
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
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
    private fun buildResponse(code: Int, data: String): Map<String, Any?> =
        mapOf(
            "status" to true,
            "response" to mapOf("code" to code, "data" to data),
            "error" to JSONObject.NULL
        )
}
