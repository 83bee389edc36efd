package com.ai.osmos.tracking.batch.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.ApiClient
import com.ai.osmos.internal.HttpMethod
import com.ai.osmos.internal.InitFlags
import com.ai.osmos.internal.QueuedEvent
import com.ai.osmos.internal.runBatchProcessing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkManager worker that sends batches of queued events to the batch events endpoint.
 */
class BatchProcessingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * Process a batch of queued events on the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The job's return value becomes this worker's Result. Running on Dispatchers.IO keeps its
        // blocking work off the default pool.
        runBatchProcessing(this@BatchProcessingWorker)
    }

    companion object {
        /**
         * Value sent as os_version with every event.
         */
        private val OS_VERSION = android.os.Build.VERSION.RELEASE

        /**
         * Maps internal event types to the event names sent to the batch API.
         */
        private fun mapEventTypeToName(eventType: String): String {
            // Unknown types pass through unchanged, so any other type is sent under its own name.
            return when (eventType) {
                "impression" -> "funnel_impression"
                "ad_click" -> "funnel_click"
                "view_product" -> "viewproduct"
                "add_to_cart" -> "funnel_add2cart"
                "sale_complete" -> "funnel_salecomplete"
                "video_progress" -> "funnel_video_progress"
                "video_action" -> "funnel_video_action"
                else -> eventType
            }
        }

        /**
         * Send a batch of events to the events API.
         *
         * @param worker The worker instance
         * @param events List of events to send
         * @param config Ads configuration
         * @param clientId Client identifier
         * @return Response map, or null if the request failed
         */
        internal suspend fun sendEventBatch(
            worker: BatchProcessingWorker,
            events: List<QueuedEvent>,
            config: AdsConfig,
            clientId: String
        ): Map<String, Any?>? {
            // The map from trackingParams is added last, so its keys replace base fields with the
            // same name. event_id is the send time in milliseconds plus the list index, for
            // example evt_123_2 for the third event, so ids differ only within one batch.
            val payload = mapOf("events" to events.mapIndexed { index, event ->
                mapOf<String, Any?>(
                    "client_id" to clientId,
                    "event_id" to "evt_${System.currentTimeMillis()}_$index",
                    "event_name" to mapEventTypeToName(event.eventType),
                    "event_time" to event.timestamp,
                    "cli_ubid" to event.cliUbid,
                    "os_name" to "android",
                    "os_version" to OS_VERSION,
                ) + (event.trackingParams?.toMap() ?: emptyMap())
            })

            // Any exception returns null. This includes a response that is not a Map failing the
            // cast. The failure is logged only when debug logging is on.
            return try {
                val url = "${config.eventTrackingHost}/events/batch"
                val apiClient = ApiClient()
                @Suppress("UNCHECKED_CAST")
                val response = apiClient.sendRequest(
                    url = url,
                    method = HttpMethod.POST,
                    headers = mapOf("Content-Type" to "application/json"),
                    body = payload
                ) as Map<String, Any?>?
                // Only a 2xx answer counts as sent.
                response?.takeIf { ((it["response"] as? Map<*, *>)?.get("code") as? Int ?: 0) in 200..299 }
            } catch (e: Exception) {
                val message = "Batch API call failed: ${e.javaClass.simpleName}: ${e.message}"
                if (InitFlags.isInitialized) {
                    Log.d(TAG, message)
                }
                null
            }
        }

        private const val TAG = "BatchProcessingWorker"
    }
}
