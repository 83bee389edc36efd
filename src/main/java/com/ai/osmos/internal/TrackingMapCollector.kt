package com.ai.osmos.internal

/**
 * Posts each element's resolved source and collects the responses,
 * keyed by that source.
 */
internal class TrackingMapCollector(
    private val inputElements: Array<TPElement>?,
    private val sourceResolver: ImageSrcExtractor,
) {
    /** null when there are no input elements. */
    suspend fun collect(): Map<String, Any?>? {
        // Null and empty input both give null, not an empty map.
        if (inputElements.isNullOrEmpty()) return null
        val trackingMap = mutableMapOf<String, Any?>()
        for (element in inputElements) {
            val src = sourceResolver.extractSrc(element.value)
            // Requests run one after another. Elements that resolve to the same source overwrite
            // each other, and the last response is kept.
            val result = sourceResolver.apiClient.sendRequest(src, HttpMethod.POST, null, null)
            trackingMap[src] = result
        }
        return trackingMap
    }
}
