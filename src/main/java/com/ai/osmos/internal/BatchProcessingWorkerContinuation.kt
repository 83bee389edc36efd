@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ai.osmos.internal

import com.ai.osmos.tracking.batch.workers.BatchProcessingWorker
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Resumes the worker's suspended batch processing. */
internal class BatchProcessingWorkerContinuation(
    private val worker: BatchProcessingWorker,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Kept on this object so the re-entered batch processing can see the resumed value.
        this.result = result
        // Flag the continuation as resumed so the state machine picks up where it left off
        label = label or Int.MIN_VALUE
        // Runs the worker's batch processing again with this continuation as its completion.
        return ::runBatchProcessing.startCoroutineUninterceptedOrReturn(worker, this)
    }
}
