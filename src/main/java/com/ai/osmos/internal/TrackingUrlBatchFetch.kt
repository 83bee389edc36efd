/*
 * Requests each tracking URL in order, one at a time, and keys each response by its extracted src.
 * Null or empty input gives null, and a duplicate src keeps the last response.
 */
package com.ai.osmos.internal

internal class TrackingUrlBatchFetch(
    private val trackingUrls: Array<TPElement>?,
    private val srcExtractor: ImageSrcExtractor
) {
    suspend operator fun invoke(): Map<String, Any?>? {
        val items = trackingUrls
        if (items.isNullOrEmpty()) return null
        val result = mutableMapOf<String, Any?>()
        items.forEach { item ->
            val src = srcExtractor.extractSrc(item.value)
            result[src] = srcExtractor.apiClient.sendRequest(url = src, method = HttpMethod.GET, body = null, headers = null)
        }
        return result
    }
}
