package com.ai.osmos.internal

internal class EventBatchFlushTask(
    private val queue: EventBatchQueue,
    private val clientId: String
) {
    /**
     * Only flushes the queued events for clientId. Nothing is fetched here.
     */
    suspend fun flush() {
        queue.processBatch(clientId)
    }
}
