/*
 * Holds one video action's ids, type and playback position, and report passes them unchanged to
 * the tracking handler's trackVideoAction.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class VideoActionReporter(
    private val reporter: TrackingHandler,
    private val uclid: String,
    private val cliUbid: String,
    private val actionType: VideoActionType,
    private val playbackPosition: Float
) {

    suspend fun report() {
        reporter.trackVideoAction(
            uclid,
            cliUbid,
            actionType,
            playbackPosition
        )
    }

}
