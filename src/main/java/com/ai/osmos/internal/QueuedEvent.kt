package com.ai.osmos.internal

import com.ai.osmos.models.events.TrackingParams

/**
 * Internal class to hold queued events before initialization.
 */
internal data class QueuedEvent(
    val cliUbid: String,
    val uclid: String,
    val trackingParams: TrackingParams?,
    val timestamp: Long,
    val eventType: String
) {
    // The error callback is always null but still counts in toString and hashCode.
    override fun toString(): String =
        "QueuedEvent(cliUbid=$cliUbid, uclid=$uclid, trackingParams=$trackingParams, errorCallback=null, timestamp=$timestamp, eventType=$eventType)"

    /**
     * Matches the field order of toString and the generated equals, so equal events hash alike.
     */
    override fun hashCode(): Int {
        var result = cliUbid.hashCode()
        result = result * 31 + uclid.hashCode()
        result = result * 31 + (trackingParams?.hashCode() ?: 0)
        // Slot for the always-null error callback: it multiplies but adds 0.
        result = result * 31
        result = result * 31 + timestamp.hashCode()
        return result * 31 + eventType.hashCode()
    }
}
