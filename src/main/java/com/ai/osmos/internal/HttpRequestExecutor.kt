/*
 * Sends one HTTP request through the given ApiClient and returns either a response map or an
 * ApiErrorException. ApiClient builds the OkHttp request and the result map, and it supplies the
 * client. This class runs the call synchronously, logs the exchange once InitFlags.isInitialized
 * is set, and sorts each failure into an error code.
 */
package com.ai.osmos.internal

import org.json.JSONObject
import java.net.MalformedURLException
import java.net.SocketTimeoutException

internal class HttpRequestExecutor(
    private val method: HttpMethod,
    private val url: String,
    private val body: Map<String, Any?>?,
    private val client: ApiClient,
    private val headers: Map<String, String>?
) {
    /**
     * Every failure leaves as ApiErrorException, with a code for bad status, bad URL, timeout, network,
     * request format or unknown.
     */
    @Throws(ApiErrorException::class)
    suspend operator fun invoke(): Map<String, Any?> {
        return try {
            if (InitFlags.isInitialized) android.util.Log.d(
                "OSMOS_SDK",
                "\uD83C\uDF10 HTTP ${method.value}: $url"
            )
            if (body != null) {
                if (InitFlags.isInitialized) android.util.Log.d(
                    "OSMOS_SDK",
                    "\uD83D\uDCE6 BODY: ${JSONObject(body)}"
                )
            }
            
            // The request is built inside the try, so a bad URL or body from buildRequest reaches
            // the catch clauses below.
            val request = client.buildRequest(url, method.value, headers, body)
            val okHttpClient = client.getOkHttpClient()
            
            // execute blocks until the response arrives. use closes the response when the block
            // ends, even if the block throws.
            okHttpClient.newCall(request).execute().use { response ->
                val statusCode = response.code
                // An OkHttp body can be read only once, so it is kept as a string. A missing body
                // becomes an empty string.
                val responseBody = response.body?.string() ?: ""
                
                // Log response
                if (InitFlags.isInitialized) android.util.Log.d(
                    "OSMOS_SDK",
                    "\uD83D\uDCE1 RESPONSE $statusCode: ${responseBody.take(200)}${if (responseBody.length > 200) "..." else ""}"
                )
                
                // Check if request was successful
                if (!response.isSuccessful) {
                    // A failed status uses the server's body as the message. If the body is empty,
                    // for example with status 503, the message falls back to "HTTP 503: " plus the
                    // status message.
                    throw ApiErrorException(
                        errorCode = "ERROR_BAD_STATUS",
                        errorMessage = if (responseBody.isNotEmpty()) responseBody else "HTTP $statusCode: ${response.message}",
                        cause = null
                    )
                }
                
                // Handle empty response (204, 205, 304 or empty body)
                if (statusCode in listOf(204, 205, 304) || responseBody.isEmpty()) {
                    // For 204, 205 and 304 the result always gets an empty body string, even if
                    // the server sent content.
                    return@use client.buildResponse(statusCode, "")
                }
                
                return@use client.buildResponse(statusCode, responseBody)
            }
        } catch (e: MalformedURLException) {
            // MalformedURLException and SocketTimeoutException are IOException subclasses. Their
            // clauses must stay above the IOException clause, or those errors would be reported as
            // network failures.
            throw ApiErrorException(
                errorCode = "ERROR_BAD_URL",
                errorMessage = e.message ?: "Invalid or malformed URL",
                cause = e
            )
        } catch (e: SocketTimeoutException) {
            throw ApiErrorException(
                errorCode = "ERROR_TIMEOUT",
                errorMessage = e.message ?: "Request timeout",
                cause = e
            )
        } catch (e: java.io.IOException) {
            throw ApiErrorException(
                errorCode = "ERROR_NETWORK_FAILURE",
                errorMessage = e.message ?: "Network connection failed",
                cause = e
            )
        } catch (e: IllegalArgumentException) {
            // This is mapped to ERROR_BAD_URL, the same as MalformedURLException.
            throw ApiErrorException(
                errorCode = "ERROR_BAD_URL",
                errorMessage = e.message ?: "Invalid or malformed URL",
                cause = e
            )
        } catch (e: org.json.JSONException) {
            throw ApiErrorException(
                errorCode = "ERROR_INVALID_REQUEST",
                errorMessage = e.message ?: "Invalid request format or missing parameters",
                cause = e
            )
        } catch (e: ApiErrorException) {
            // The bad-status exception thrown inside the try passes through unchanged, so the last
            // clause does not rewrap it as ERROR_UNKNOWN.
            throw e
        } catch (e: Exception) {
            throw ApiErrorException(
                errorCode = "ERROR_UNKNOWN",
                errorMessage = e.message ?: "Unknown error occurred",
                cause = e
            )
        }
    }
}
