package com.ai.osmos.internal

internal class BatchFetchLambda(
    private val sourceItems: Array<TPElement>?,
    private val sourceBuilder: ImageSrcExtractor
) {
    suspend operator fun invoke(): Map<String, Any?>? {
        val items = sourceItems
        // Null or empty input gives null, not an empty map.
        if (items.isNullOrEmpty()) return null
        val result = mutableMapOf<String, Any?>()
        items.forEach { item ->
            val src = sourceBuilder.extractSrc(item.value)
            // Requests run one after another. Items with the same src keep only the last response.
            result[src] = sourceBuilder.apiClient.sendRequest(url = src, method = HttpMethod.GET, body = null, headers = null)
        }
        return result
    }
}
