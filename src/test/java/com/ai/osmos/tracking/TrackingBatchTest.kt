/*
 * Tests the SDK's batch mode under Robolectric. Events registered through registerEvent are held
 * in MultiClientEventStorage for client "10001" and sent to the StandIn server's /events/batch
 * path in four cases: when the batch size is reached, when the interval passes, at the next start,
 * or from BatchProcessingWorker. Before and after each test, the process-wide EventBatchQueue and
 * MultiClientEventStorage singletons are cleared, and after each test the queue's scope and
 * WorkManager's static instances are cleared as well. Server failures are set with failWith, and
 * status 0 is set before a step that expects delivery. Sending runs asynchronously, so the checks
 * poll with standIn.await. The retry tests read the input Data of the scheduled unique work, then
 * run the worker by hand with a chosen attempt count.
 */
package com.ai.osmos.tracking

import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.ai.osmos.StandIn
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.internal.EventBatchQueue
import com.ai.osmos.internal.MultiClientEventStorage
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.batch.workers.BatchProcessingWorker
import com.ai.osmos.tracking.events.Product
import com.google.common.util.concurrent.Futures
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J7: events kept in the encrypted store and sent to /events/batch by size, by time, and by the retry worker. */
@RunWith(RobolectricTestRunner::class)
class TrackingBatchTest {
    /**
     * Gives the builder for the SDK, the server whose received requests are checked, and await,
     * which polls a condition.
     */
    @get:Rule val standIn = StandIn()
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * With both singletons null, the next SDK built creates a new queue and store, which load what
     * the encrypted file holds; the tests call this mid-test to act as a new app start.
     */
    @Before
    fun freshProcess() {
        EventBatchQueue.instance = null
        MultiClientEventStorage.instance = null
    }

    @After
    fun endProcess() {
        // The queue's coroutine scope is cancelled first, so its timers and sends cannot go on
        // into the next test; then the singletons and WorkManager are cleared.
        EventBatchQueue.instance?.queueScope?.cancel()
        freshProcess()
        noWorkManager()
    }

    /**
     * Nulls WorkManagerImpl's two static instance fields by reflection, so that
     * WorkManager.initialize can run again in a later test and no instance bound to an earlier
     * context is kept.
     */
    private fun noWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /** A batching SDK; no ad view is ever shown. */
    private fun batchingSdk(maxEvents: Int, seconds: Long = 3600, retries: Int = 3): OsmosSDK =
        standIn.builder().enableBatchProcessing(true).maxEventsPerBatch(maxEvents).maxTimeInterval(seconds)
            .maxRetryCount(retries).build()

    /**
     * The events stored for client "10001"; the !! means a store must already exist, so this is
     * only called after an SDK was built.
     */
    private fun stored() = MultiClientEventStorage.instance!!.getEvents("10001")
    /**
     * Each request received on /events/batch becomes the list of objects in its "events" array, so
     * batches().size counts requests and each element's size is one batch's event count.
     */
    private fun batches() = standIn.server.received("/events/batch")
        .map { r -> r.json().getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
    /**
     * Sorted, so the checks don't depend on the order of events inside a batch.
     */
    private fun List<JSONObject>.uclids() = map { it.getString("uclid") }.sorted()

    /**
     * Registers uc1 and uc2; with maxEvents 2 the second one fills a batch and sends it.
     */
    private fun twoImpressions(sdk: OsmosSDK) = runBlocking {
        sdk.registerEvent().registerAdImpressionEvent("u1", "uc1", 1)
        sdk.registerEvent().registerAdImpressionEvent("u1", "uc2", 2)
    }

    @Test
    fun fullBatchIsSentTogetherWithEachEventsNameAndFields() {
        // Seven events are registered below and the batch size is 7, so the last one triggers a
        // single send; the default interval of 3600 s keeps the timer out of it.
        val events = batchingSdk(7).registerEvent()
        runBlocking {
            events.registerAdImpressionEvent("u1", "uc1", 2)
            events.registerAdClickEvent("u1", "uc2")
            events.registerVideoProgressEvent("u1", "uc3", 1.5f, 9.5f)
            events.registerVideoActionEvent("u1", "uc4", 1.5f, VideoActionType.PAUSE)
            events.registerViewProductEvent("u1", "s1", 2.5f, "m1")
            events.registerAdd2CartEvent("u1", "s2", 3.5f, "m2")
            events.registerPurchaseEvent("u1", 6.5f, "o1", listOf(Product("s1", 2.5f, 1, "m1"), Product("s2", 4f, 1)))
        }
        // Waits for both the request and the store being emptied after the send succeeded.
        assertTrue(standIn.await { batches().isNotEmpty() && stored().isEmpty() })
        // Every request the server got; in batch mode it must be exactly one /events/batch
        // request, with no per-event sends.
        assertEquals(listOf("/events/batch"), standIn.server.received("/").map { it.path })
        // single() checks that there was one request, and associateBy works because each of the
        // seven events has its own event_name.
        val sent = batches().single().associateBy { it.getString("event_name") }
        assertEquals(setOf("funnel_impression", "funnel_click", "funnel_video_progress", "funnel_video_action",
            "viewproduct", "funnel_add2cart", "funnel_salecomplete"), sent.keys)
        sent.values.forEach {
            assertEquals("10001", it.getString("client_id"))
            assertEquals("u1", it.getString("cli_ubid"))
            assertEquals("android", it.getString("os_name"))
        }
        // opt(key)?.toString() turns numbers into text, so position 2 is compared as "2" and 9.5f
        // as "9.5"; a missing key gives null.
        fun field(event: String, key: String) = sent.getValue(event).opt(key)?.toString()
        assertEquals(listOf("uc1", "2"), listOf(field("funnel_impression", "uclid"), field("funnel_impression", "position")))
        assertEquals("uc2", field("funnel_click", "uclid"))
        assertEquals(listOf("uc3", "9.5"), listOf(field("funnel_video_progress", "uclid"), field("funnel_video_progress", "video_duration_sec")))
        assertEquals(listOf("uc4", "pause"), listOf(field("funnel_video_action", "uclid"), field("funnel_video_action", "action_type")))
        // No quantity was passed for the viewed product, yet "1" is sent.
        assertEquals(listOf("s1", "m1", "1"), listOf("sku_id", "seller_id", "product_quantities").map { field("viewproduct", it) })
        assertEquals("s2", field("funnel_add2cart", "sku_id"))
        // The purchase joins its SKUs with "|" as "s1|s2", while seller_id is only "m1" because
        // the second product has no merchant.
        assertEquals(listOf("s1|s2", "6.5", "o1", "m1"),
            listOf("sku_id", "sales", "item_identifier", "seller_id").map { field("funnel_salecomplete", it) })
    }

    @Test
    fun batchIsSentWhenTheIntervalHasPassed() {
        // The batch size of 20 is never reached here, so only the 1 s interval can send.
        val events = batchingSdk(20, seconds = 1).registerEvent()
        runBlocking { events.registerAdImpressionEvent("u1", "uc1", 1) }
        // Checked right after registering: one event below the size limit isn't sent at once.
        assertTrue(batches().isEmpty())
        assertTrue(standIn.await { batches().size == 1 })
        // The timer starts again for the next event, also for one stored while the batch is sent.
        runBlocking { events.registerVideoProgressEvent("u1", "uc2", 1.5f, 3.5f) }
        // The second event gets its own timed send after the first batch.
        assertTrue(standIn.await { batches().size == 2 })
        // Each batch holds only its own event, so uc1 was removed from the store and not sent
        // again.
        assertEquals(listOf(listOf("uc1"), listOf("uc2")), batches().map { it.uclids() })
    }

    @Test
    fun timedFlushGoesOnWhileEventsAreLeft() {
        // With 500, the size-triggered send of all five fails and the events stay stored.
        standIn.server.failWith("/events/batch", 500)
        val events = batchingSdk(5).registerEvent()
        runBlocking { (1..5).forEach { events.registerAdImpressionEvent("u1", "uc$it", it) } }
        // All five stored and exactly one failed request.
        assertTrue(standIn.await { stored().size == 5 && batches().size == 1 })
        // The next start sends batches of two: one at once, then one each interval until none is left.
        standIn.server.failWith("/events/batch", 0)
        // A new queue and store load the five events from the file.
        freshProcess()
        // Only builds the SDK and registers nothing, so every following send comes from the stored
        // events, two per batch at a 1 s interval.
        batchingSdk(2, seconds = 1).registerEvent()
        // A read while the queue rewrites the store finds no events, so the last batch is awaited too.
        assertTrue(standIn.await { batches().size == 4 && stored().isEmpty() })
        // After the failed first request: five events in batches of two gives 2, 2 and 1.
        assertEquals(listOf(2, 2, 1), batches().drop(1).map { it.size })
        // The five uclids, sorted, equal uc1 to uc5 once each, so no event was lost or sent twice.
        assertEquals((1..5).map { "uc$it" }, batches().drop(1).flatten().uclids())
    }

    /** Makes a batch of uc1 and uc2 fail, and returns the input of the retry work the SDK scheduled. */
    private fun failedBatchScheduledForRetry(retries: Int): Data {
        // A fresh WorkManager on this test's context, running its tasks at once.
        noWorkManager()
        // Runs each task on the calling thread, so work the SDK enqueues is recorded before the
        // call returns.
        val direct = Executor { it.run() }
        // Runs on an IO thread, because the test thread is the main looper and Room refuses
        // main-thread database access.
        runBlocking(Dispatchers.IO) {
            WorkManager.initialize(context, Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build())
        }
        // The implementation type gives access to workDatabase, used below to read the stored
        // input.
        val workManager = WorkManagerImpl.getInstance(context)
        // Room refuses queries on the main thread.
        fun works() = runBlocking(Dispatchers.IO) { workManager.getWorkInfosForUniqueWork("batch_processing_10001").get() }
        // The size-triggered send of uc1 and uc2 fails, which makes the SDK schedule retry work.
        standIn.server.failWith("/events/batch", 500)
        twoImpressions(batchingSdk(2, retries = retries))
        // Waits for unique work named batch_processing_10001 to appear.
        assertTrue(standIn.await { works().isNotEmpty() })
        assertTrue(batches().isNotEmpty())
        // The failed events stay in the store for the worker to send.
        assertEquals(listOf("uc1", "uc2"), stored().map { it.uclid }.sorted())
        // single() checks that one work item was enqueued; its id is used to read the WorkSpec,
        // whose input is the Data the worker would get.
        val id = works().single().id.toString()
        return runBlocking(Dispatchers.IO) { workManager.workDatabase.workSpecDao().getWorkSpec(id)!!.input }
    }

    /**
     * Builds BatchProcessingWorker directly, not through WorkManager, so the run attempt count can
     * be set. The factory returns null, and the progress and foreground updaters return completed
     * futures. doWork is awaited inside runBlocking.
     */
    private fun runWorker(input: Data, attempt: Int): ListenableWorker.Result = runBlocking {
        val direct = Executor { it.run() }
        BatchProcessingWorker(context, WorkerParameters(UUID.randomUUID(), input, emptyList(),
            WorkerParameters.RuntimeExtras(), attempt, 0, direct, Dispatchers.IO, WorkManagerTaskExecutor(direct),
            object : WorkerFactory() {
                // No other worker is created in these runs.
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? = null
            }, { _, _, _ -> Futures.immediateFuture(null) },
            { _, _, _ -> Futures.immediateFuture(null) })).doWork()
    }

    @Test
    fun failedBatchIsRetriedByTheWorker() {
        // maxRetryCount 3, so attempt 1 is below the limit.
        val input = failedBatchScheduledForRetry(retries = 3)
        standIn.server.failWith("/events/batch", 0)
        // With the server accepting again, the worker sends and reports Success.
        assertTrue(runWorker(input, 1) is ListenableWorker.Result.Success)
        // The worker's request holds exactly the two events that failed before.
        assertEquals(listOf("uc1", "uc2"), batches().last().uclids())
        assertTrue(stored().isEmpty())
    }

    @Test
    fun workerGivesUpAfterMaxRetryCount() {
        // maxRetryCount 2, with the server still answering 500.
        val input = failedBatchScheduledForRetry(retries = 2)
        // Attempt 1 fails again and gives Retry, keeping both events.
        assertTrue(runWorker(input, 1) is ListenableWorker.Result.Retry)
        assertEquals(2, stored().size)
        // The request count so far, compared after the last attempt.
        val tries = batches().size
        // At attempt 2, equal to maxRetryCount, the worker returns Failure without sending again
        // (same count) and drops the events from the store.
        assertTrue(runWorker(input, 2) is ListenableWorker.Result.Failure)
        assertEquals(tries, batches().size)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun eventsLeftEncryptedInTheStoreAreSentAtTheNextStart() {
        // The size-triggered send of uc1 and uc2 fails, so both stay in the encrypted store.
        standIn.server.failWith("/events/batch", 500)
        twoImpressions(batchingSdk(2))
        // loadBatch's entry for client "10001" gets retry_count 1 after the failed send.
        assertTrue(standIn.await {
            MultiClientEventStorage.instance!!.loadBatch().optJSONObject("10001")?.optInt("retry_count") == 1
        })
        // The store's file under the app's files directory.
        val file = File(context.filesDir, "osmos_events_batch.json.enc")
        // ISO_8859_1 maps every byte to one char, so any byte content can be searched; uc1 not
        // appearing shows the file doesn't hold the events as plain text.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("uc1"))

        standIn.server.failWith("/events/batch", 0)
        // A new start with the server accepting.
        freshProcess()
        // Only building the SDK sends the stored events; none are registered.
        batchingSdk(2).registerEvent()
        // Two requests in all: the failed one and the send at start, after which the store is
        // empty.
        assertTrue(standIn.await { batches().size == 2 && stored().isEmpty() })
        assertEquals(listOf("uc1", "uc2"), batches().last().uclids())
    }
}
