package com.ai.osmos.internal

internal class PrefetchSuspendTask(
    private val queue: EventBatchQueue,
    private val userId: String
) {
    /**
     * Only flushes the queued events for userId. Nothing is fetched here.
     */
    suspend fun prefetch() {
        queue.processBatch(userId)
    }
}
