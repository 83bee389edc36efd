package com.ai.osmos.internal

import android.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/** Each add rewrites the whole encrypted file, so events are stored one at a time. */
internal val persistLock = kotlinx.coroutines.sync.Mutex()

/**
 * Stores one event for the client, then flushes once the stored count reaches batchSize.
 * Exceptions are never rethrown and are logged only when debugging is on.
 */
internal suspend fun persistEvent(queue: EventBatchQueue, store: MultiClientEventStorage, event: QueuedEvent) {
  persistLock.withLock {
    try {
        val config = queue.config
        val url = config.eventTrackingHost ?: "unknown_url"
        store.getEvents(config.clientId).size
        store.addEvents(queue.config.clientId, url, listOf(event))
        // An event stored while a timed flush was sending gets a timer of its own.
        if (queue.batchTimerActive.compareAndSet(false, true)) queue.timerJob = queue.queueScope.launch { queue.runFlushTimer() }
        val storedCount = store.getEvents(queue.config.clientId).size

        // The check is >= so a count already past batchSize, such as 12 against 10, still flushes.
        if (storedCount >= queue.maxBatchSize) {
            queue.processBatch(queue.config.clientId)
        } else {
            if (InitFlags.isInitialized) {
                Log.d(
                    "EventBatchQueue",
                    "Batch size limit not reached for client ${queue.config.clientId}: $storedCount/${queue.maxBatchSize} events"
                )
            }
        }

    } catch (e: Exception) {
        if (InitFlags.isInitialized) {
            Log.d("EventBatchQueue", "Failed to persist event for client ${queue.config.clientId}: ${e.message}")
        }
    }
  }
}
