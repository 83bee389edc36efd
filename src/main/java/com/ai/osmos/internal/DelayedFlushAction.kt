package com.ai.osmos.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedFlushAction(
    private val owner: EventBatchQueue,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Wait for the configured delay, then send the stored batch or reset the timer.
        delay(owner.maxTimeInterval)
        // A missing storage counts as zero pending, so the delay then ends in a timer reset instead
        // of a send.
        val currentPending = owner.persistentStorage?.getTotalBatchSize() ?: 0
        if (currentPending > 0) {
            owner.processBatch(owner.config.clientId)
        } else {
            owner.resetTimer()
        }
    }
}
