/*
 * Runs one WorkManager attempt at sending a client's stored tracking events. It reads its settings
 * from the worker's input data, builds an event-only AdsConfig, and first checks the retry limit.
 * Past that limit, it trims stored events and returns failure. Otherwise it loads every stored
 * event for the client, and an empty list ends in success "no_events". A non-null send result
 * removes the events and clears the retry count. A null result or any exception asks WorkManager
 * to retry.
 */
package com.ai.osmos.internal

import android.util.Log
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import com.ai.osmos.tracking.batch.workers.BatchProcessingWorker

suspend fun runBatchProcessing(worker: BatchProcessingWorker): Result {
        val inputData = worker.inputData
        val clientId = inputData.getString("clientId") ?: ""
        val debug = inputData.getBoolean("debug", false)
        val shareAdvertisingId = inputData.getBoolean("shareAdvertisingId", true)
        val eventTrackingHost = inputData.getString("eventTrackingHost") ?: ""
        // Defaults apply when a key is absent: 20 events per batch, interval 300000, 3 retries.
        val maxEventsPerBatch = inputData.getInt("maxEventsPerBatch", 20)
        val maxTimeInterval = inputData.getLong("maxTimeInterval", 300000)
        val maxRetries = inputData.getInt("max_retries", 3)

        val batchConfig = AdsConfig(
            clientId = clientId,
            debug = debug,
            shareAdvertisingId = shareAdvertisingId,
            displayAdsHost = "",
            productAdsHost = "",
            eventTrackingHost = eventTrackingHost,
            enableBatchProcessing = true,
            maxEventsPerBatch = maxEventsPerBatch,
            maxTimeInterval = maxTimeInterval,
            maxRetryCount = maxRetries
        )

        val batchId = worker.inputData.getString("batch_id") ?: "unknown_batch"
        val actualClientId = worker.inputData.getString("clientId") ?: clientId
        val actualMaxRetries = worker.inputData.getInt("max_retries", maxRetries)

        // runAttemptCount starts at 0. With 3 retries, runs 0, 1 and 2 try to send, and the fourth
        // run (count 3) gives up.
        if (worker.runAttemptCount >= actualMaxRetries) {
            try {
                val eventStorage = MultiClientEventStorage.getInstance(worker.applicationContext, null)
                val allEvents = eventStorage.getEvents(actualClientId)
                // At most one batch is discarded per give-up, e.g. 50 stored events with a batch
                // size of 20 removes 20, while 5 stored removes 5.
                val eventsToRemove = allEvents.size.coerceAtMost(maxEventsPerBatch)
                eventStorage.removeEvents(actualClientId, eventsToRemove)
            } catch (e: Exception) {
                val tag = "BatchProcessingWorker"
                val message = ErrorMessages.buildErrorMessage(
                    e, StringBuilder("Failed to clean up storage after max retries: "), tag, "tag", "message")
                // Logging happens only once InitFlags reports initialization; otherwise the
                // failure is silent.
                if (InitFlags.isInitialized) {
                    Log.d(tag, message)
                }
            }

            // The output carries the batch_id, or "unknown_batch" when the input had none.
            return Result.failure(
                Data.Builder()
                    .put("error", "Max retries exceeded")
                    .put("batch_id", batchId)
                    .build()
            )
        }

        try {
            val eventStorage = MultiClientEventStorage.getInstance(worker.applicationContext, null)
            val events = eventStorage.getEvents(actualClientId)

            if (events.isEmpty()) {
                return Result.success(
                    Data.Builder()
                        .put("result", "no_events")
                        .build()
                )
            }

            // Only null counts as a failed send; any non-null result is treated as delivered.
            val success = BatchProcessingWorker.sendEventBatch(worker, events, batchConfig, actualClientId)

            return if (success != null) {
                // The removal count is the size of the list that was sent, and the stored retry
                // count goes back to 0.
                eventStorage.removeEvents(actualClientId, events.size)
                eventStorage.updateRetryCount(actualClientId, 0)
                Result.success(
                    Data.Builder()
                        .put("result", "success")
                        .put("events_processed", events.size)
                        .build()
                )
            } else {
                // The stored count is the next attempt number, e.g. a second run (runAttemptCount
                // 1) stores 2.
                val retryCount = worker.runAttemptCount + 1
                eventStorage.updateRetryCount(actualClientId, retryCount)
                Result.retry()
            }

        } catch (e: Exception) {
            val tag = "BatchProcessingWorker"
            val message = ErrorMessages.buildErrorMessage(
                e,
                StringBuilder("Batch processing exception for client ").append(actualClientId).append(": "),
                tag, "tag", "message")
            if (InitFlags.isInitialized) {
                Log.d(tag, message)
            }
            // Exceptions retry rather than fail; the limit check at the top ends the loop once
            // runAttemptCount reaches the maximum.
            return Result.retry()
        }
    }
