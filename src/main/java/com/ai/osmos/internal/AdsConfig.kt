package com.ai.osmos.internal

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
) {
    /**
     * Prints every field by name, under the label Config. Unset nullable batch settings print as
     * null.
     */
    override fun toString(): String =
        "Config(clientId=$clientId, debug=$debug, shareAdvertisingId=$shareAdvertisingId, " +
            "displayAdsHost=$displayAdsHost, productAdsHost=$productAdsHost, eventTrackingHost=$eventTrackingHost, " +
            "enableBatchProcessing=$enableBatchProcessing, maxEventsPerBatch=$maxEventsPerBatch, " +
            "maxTimeInterval=$maxTimeInterval, maxRetryCount=$maxRetryCount)"
}
