/*
 * Holds one SDK setup: the client id, the debug and advertising-id flags, the three service hosts,
 * and optional batching and retry settings, each of which may be null.
 */
package com.ai.osmos.internal

import com.ai.osmos.utils.error.ErrorCallback
import java.lang.ref.WeakReference

internal data class AdsConfig(
    val clientId: String,
    val debug: Boolean,
    val shareAdvertisingId: Boolean,

    val displayAdsHost: String,
    val productAdsHost: String,
    val eventTrackingHost: String,

    val enableBatchProcessing: Boolean?,
    val maxEventsPerBatch: Int?,
    val maxTimeInterval: Long?,
    val maxRetryCount: Int?,
    /** The Builder's errorCallback: hears of failures in calls that give no callback of their own. */
    val errorCallback: WeakReference<ErrorCallback>? = null,
) {
    /**
     * Replaces the data-class default and leaves out errorCallback. The generated equals, hashCode
     * and copy still include that field.
     */
    override fun toString(): String =
        "Config(clientId=$clientId, debug=$debug, shareAdvertisingId=$shareAdvertisingId, " +
            "displayAdsHost=$displayAdsHost, productAdsHost=$productAdsHost, eventTrackingHost=$eventTrackingHost, " +
            "enableBatchProcessing=$enableBatchProcessing, maxEventsPerBatch=$maxEventsPerBatch, " +
            "maxTimeInterval=$maxTimeInterval, maxRetryCount=$maxRetryCount)"
}
