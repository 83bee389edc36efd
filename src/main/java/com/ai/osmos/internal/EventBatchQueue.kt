package com.ai.osmos.internal

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ai.osmos.tracking.batch.workers.BatchProcessingWorker
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * EventBatchQueue manages batching and sending of events to the backend.
 * Events are queued and sent in batches based on size or time interval.
 */
class EventBatchQueue internal constructor(internal val context: Context?, internal val config: AdsConfig) {
    
    // Batch configuration
    internal val maxBatchSize: Int = config.maxEventsPerBatch ?: 20
    /**
     * Defaults are 20 events per batch and 300000 ms, which is 5 minutes, before the timer flushes
     * stored events.
     */
    internal val maxTimeInterval: Long = config.maxTimeInterval ?: 300000L

    
    // API client
    private val apiClient = ApiClient()
    
    // Thread-safety and coroutine management
    private val sendMutex = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope. IO suits
     * the blocking storage and network calls.
     */
    internal val queueScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Storage layer
    internal val persistentStorage: MultiClientEventStorage? = context?.let { 
        // Storage exists only with a non-null context. Without it, processBatch returns at once
        // and nothing is persisted.
        MultiClientEventStorage.getInstance(it, config) 
    }

    // Batch timer state
    internal var timerJob: Job? = null
    /**
     * Zero means no timer is running; resetTimer puts it back to zero.
     */
    internal val lastBatchTime = AtomicLong(0L)
    internal val batchTimerActive = AtomicBoolean(false)

    /**
     * Read before an event is stored: once set, events are dropped. Nothing in the SDK sets it yet.
     */
    internal val isShutdown = AtomicBoolean(false)
    
    /**
     * Events left in storage from an earlier run get a timed flush, plus an immediate send if a
     * full batch is already waiting.
     */
    init {

        // Load existing events from persistent storage on initialization
        persistentStorage?.let { storage ->
            val currentClientId = config.clientId
            try {
                val existingEventCount = storage.getEvents(currentClientId).size
                if (existingEventCount > 0) {
                    // Start timer if we have existing events
                    if (batchTimerActive.compareAndSet(false, true)) {
                        lastBatchTime.set(System.currentTimeMillis())
                        timerJob?.cancel()
                        timerJob = queueScope.launch {
                            // The flush runs only if resetTimer has not cleared the flag during
                            // the wait.
                            delay(maxTimeInterval)
                            if (batchTimerActive.get()) {
                                processBatch(config.clientId)
                            }
                        }
                    }
                    
                    // Trigger immediate batch send if we have enough events
                    if (existingEventCount >= maxBatchSize) {
                        queueScope.launch {
                            processBatch(currentClientId)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed load is only logged; the queue stays usable.
                if (InitFlags.isInitialized) {
                    val excMsg = "Failed to load stored events for client $currentClientId: ${e.message}"
                    android.util.Log.d("EventBatchQueue", excMsg)
                }
            }
        }
    }
    
    /**
     * Process events for a specific client with batch management
     */
    internal suspend fun processBatch(clientId: String) {
        val storage = persistentStorage ?: return
        
        try {
            // Load events for this specific client
            val storedEvents = storage.getEvents(clientId)
            
            if (storedEvents.isEmpty()) {
                // No events for this client
                resetTimer()
                return
            }
            
            // Each call sends at most one batch. With 45 stored and a limit of 20, it sends 20 and
            // leaves 25.
            val eventsToProcess = storedEvents.take(maxBatchSize)
            val result = sendBatch(clientId, eventsToProcess)
            
            // A null result means failure: sendBatch returns null for an empty list or any
            // exception.
            // An answer other than 2xx is a failure too.
            if (result != null && ((result["response"] as? Map<*, *>)?.get("code") as? Int ?: 0) in 200..299) {
                    // Successful send - remove only the events we actually sent
                    storage.removeEvents(clientId, eventsToProcess.size)
                    // Reset retry count on success
                    storage.updateRetryCount(clientId, 0)
            } else { 
                // Failed send - mark for retry
                storage.updateRetryCount(clientId, storage.loadBatch().optJSONObject(clientId)?.optInt("retry_count", 0)?.plus(1) ?: 1)
                // The stored events are kept, and WorkManager is asked to retry later.
                scheduleRetry(clientId)
            }
        } catch (e: Exception) {
            try {
                // Failure while processing - increment the stored retry count
                val currentRetryCount = try {
                    // The retry count is read from the raw batch JSON. A missing client or
                    // unreadable batch counts as 0.
                    val batch = storage.loadBatch()
                    if (batch.has(clientId)) {
                        batch.getJSONObject(clientId).optInt("retry_count", 0)
                    } else {
                        0
                    }
                } catch (e: Exception) {
                    0
                }
                // A stored retry_count of 2 becomes 3. An unreadable count gives 1.
                val newRetryCount = currentRetryCount + 1
                storage.updateRetryCount(clientId, newRetryCount)
                
                // Schedule retry - this will reload what should be retried
                scheduleRetry(clientId) 
            } catch (e: Exception) {
                if (InitFlags.isInitialized) {
                    val excMsg = "Storage failure for client $clientId during retry processing: ${e.message}"
                    android.util.Log.d("EventBatchQueue", excMsg)
                }
            }
        }
        
        // Reset timer once no client has stored events left
        try {
            // This runs after both success and failure, so the timer stays active while any client
            // still has stored events.
            val totalSize = storage.getTotalBatchSize()
            if (totalSize == 0) {
                resetTimer()
            } else {
                // Events are left: a new timed flush sends the next batch.
                timerJob?.cancel()
                batchTimerActive.set(true)
                lastBatchTime.set(System.currentTimeMillis())
                timerJob = queueScope.launch { runFlushTimer() }
            }
        } catch (e: Exception) {
            // Keep timer active if we can't determine total size
            if (InitFlags.isInitialized) {
                val excMsg = "Failed to check total batch size, keeping timer active: ${e.message}"
                android.util.Log.d("EventBatchQueue", excMsg)
            }
        }
    }
    
    /**
     * Send batch to backend API; returns null when the call fails
     */
    private suspend fun sendBatch(clientId: String, events: List<QueuedEvent>): Map<String, Any?>? {
        if (events.isEmpty()) return null
        
        // Convert events to API format
        val batchEvents = events.mapIndexed { index, event ->
            // Map event types to backend event names
            var eventName = when (event.eventType) {
                "view_product" -> "viewproduct"
                "impression" -> "funnel_impression"
                "ad_click" -> "funnel_click"
                "add_to_cart" -> "funnel_add2cart"
                "video_progress" -> "funnel_video_progress"
                "video_action" -> "funnel_video_action"
                "sale_complete" -> "funnel_salecomplete"
                else -> event.eventType
            }
            
            val eventMap = mutableMapOf<String, Any?>(
                "client_id" to clientId,
                "event_id" to "evt_${System.currentTimeMillis()}_$index", // Generate event ID
                "event_name" to eventName,
                "event_time" to event.timestamp,
                "cli_ubid" to event.cliUbid,
                "os_name" to "android", // Always android for Android SDK
                "os_version" to android.os.Build.VERSION.RELEASE
            )
            
            // Add tracking parameters
            event.trackingParams?.toMap()?.forEach { (key, value) ->
                eventMap[key] = value
            }
            
            eventMap
        }
        
        // The request body has the form {"events": [ ... ]}.
        val requestBody = mapOf("events" to batchEvents)
        
        return try {
            val endpoint = "${config.eventTrackingHost}/events/batch"
            // Any exception here, including a response that is not a map, becomes null and is
            // treated as a failed send.
            apiClient.sendRequest(
                url = endpoint,
                method = HttpMethod.POST,
                headers = mapOf("Content-Type" to "application/json"),
                body = requestBody
            ) as Map<String, Any?>?
        } catch (e: Exception) {
            if (InitFlags.isInitialized) {
                val excMsg = "Batch API call failed: ${e.javaClass.simpleName}: ${e.message}"
                android.util.Log.d("EventBatchQueue", excMsg)
            }
            null
        }
    }
    

    
    /**
     * Retry batch after failure using WorkManager for persistence across app terminations
     */
    private fun scheduleRetry(clientId: String) {
        // WorkManager needs a context. Without one, no retry is scheduled and the events remain
        // stored.
        if (context == null) {
            if (InitFlags.isInitialized) {
                android.util.Log.d("EventBatchQueue", "No context available for WorkManager batch retry")
            }
            return
        }
        
        try {
            // Generate batch ID for WorkManager
            val batchId = "batch_${clientId}_${System.currentTimeMillis()}"
            
            // Create input data for WorkManager
        val inputData = Data.Builder()
            .putString("batch_id", batchId)
            .putString("clientId", clientId)
            .putString("configClientId", config.clientId)
            .putBoolean("debug", config.debug)
            .putBoolean("shareAdvertisingId", config.shareAdvertisingId)
            .putString("eventTrackingHost", config.eventTrackingHost)
            .putInt("max_retries", config.maxRetryCount ?: 3)
            .putInt("maxEventsPerBatch", maxBatchSize)
            .putLong("maxTimeInterval", maxTimeInterval)
            .build()
        
            // Create constraints for network connectivity
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            
            // Create work request with exponential backoff
            val workRequest = OneTimeWorkRequest.Builder(BatchProcessingWorker::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    java.util.concurrent.TimeUnit.MINUTES.toSeconds(1), // Start with 1 minute
                    java.util.concurrent.TimeUnit.SECONDS
                )
                .addTag("batch_processing")
                .build()
            
            // Enqueue work
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "batch_processing_$clientId",
                    ExistingWorkPolicy.KEEP, // Don't replace existing work
                    workRequest
                )
            
        } catch (e: Exception) {
            if (InitFlags.isInitialized) {
                val excMsg = "Failed to schedule WorkManager batch retry: ${e.message}"
                android.util.Log.d("EventBatchQueue", excMsg)
            }
        }
    }
    

    
    /**
     * The timed flush that storeEventLocally starts with the first stored event: waits
     * maxTimeInterval, then sends a batch if resetTimer has not cleared the flag during the wait.
     */
    internal suspend fun runFlushTimer() {
        delay(maxTimeInterval)
        // Under the store's lock: processBatch then either clears the flag, so an event stored
        // later starts a new timer (persistEvent), or starts the next timer for the events left.
        persistLock.withLock {
            if (batchTimerActive.get()) {
                processBatch(config.clientId)
            }
        }
    }

    /**
     * Cancel the batch timer and clear its state
     */
    internal fun resetTimer() {

        // This cancels any pending flush and marks the timer idle, so the next start can pass
        // compareAndSet.
        timerJob?.cancel()
        timerJob = null
        batchTimerActive.set(false)
        lastBatchTime.set(0L)
    }

    companion object {
        @Volatile
        internal var instance: EventBatchQueue? = null
    }

}
