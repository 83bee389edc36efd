/*
 * Runs the wrapped batch worker's doWork on each call and returns its Result unchanged.
 */
package com.ai.osmos.internal

import androidx.work.ListenableWorker
import com.ai.osmos.tracking.batch.workers.BatchProcessingWorker

internal class BatchWorkerRunner(
    private val worker: BatchProcessingWorker
) {
    suspend operator fun invoke(): ListenableWorker.Result {
        return worker.doWork()
    }
}
