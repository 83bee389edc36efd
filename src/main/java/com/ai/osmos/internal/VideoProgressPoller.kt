/*
 * Tracks playback milestones for one video ad on one player. run calls poll every 250 ms. Each
 * poll reads position and duration, looks up the player's quartile state held by the controller,
 * and fires start, the 25/50/75 quartiles and completion, each guarded by a flag on that state.
 * Each milestone sends the OMSDK media event when a session exists and is not finished, reports
 * progress through the controller, and invokes the player's progress callback with whole seconds
 * and the milestone percent. An IllegalStateException from the session marks it finished, so later
 * milestones skip it.
 */
package com.ai.osmos.internal

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.delay

/**
 * Handles video progress polling during an OMSDK ad session.
 * Manages the 250ms polling loop, player start events, quartile events,
 * and progress reporting.
 */
internal class VideoProgressPoller(
    private val player: ExoPlayer,
    private val controller: PlayerController,
    private val session: AdSessionWrapper?,
    private val videoAd: VideoAd,
    private val cliUbid: String
) {
    /**
     * The loop ends when poll returns false, which happens only when an exception escapes the
     * tracking body. Cancelling the coroutine also ends it, because delay throws outside poll's
     * try.
     */
    suspend fun run() {
        while (poll()) {
            delay(250)
        }
    }

    /**
     * Polls video progress and handles all player events.
     * @return true to continue polling, false to stop
     */
    private suspend fun poll(): Boolean {
        try {
            val position = player.currentPosition
            val duration = player.duration
            // ExoPlayer reports an unknown duration as a negative value. Polling continues so
            // tracking can start once the duration is known.
            if (duration <= 0 || position < 0) return true

            // For example, a position of 15000 ms in a 60000 ms video gives 25.0.
            val percentage = (position.toFloat() / duration) * 100
            // With no state registered for this player, the poll is skipped and retried on the
            // next tick.
            val playerState = controller.quartileStateByPlayer[player] ?: return true

            // ================================================================
            // PLAYER START - Fire immediately when playback begins
            // ================================================================
            if (player.isPlaying && !playerState.playerStartFired) {
                // OMSDK start is guarded by playerStartFiredOnce, so it is sent only once per
                // state. playerStartFired gates only the progress report and callback.
                try {
                    val videoDuration = player.duration
                    val playerVolume = player.volume

                    if (videoDuration > 0) {
                        // Only fire on FIRST play
                        if (!playerState.playerStartFiredOnce) {
                            if (session != null && !session.finished) {
                                try {
                                    session.mediaEvents?.start(videoDuration.toFloat(), playerVolume)
                                } catch (e: IllegalStateException) {
                                    val message = "playerStart failed - session may be finished: ${e.message}"
                                    ApiErrorException("ERROR_UNKNOWN", message, e)
                                    // Marking the session finished stops every later milestone
                                    // from calling its media events.
                                    session.finished = true
                                }
                            }
                            // This is set even when there is no session or the call failed, so
                            // start is never attempted again.
                            playerState.playerStartFiredOnce = true
                        }

                        // Mark as fired for this playback session
                        playerState.playerStartFired = true

                        controller.reportVideoProgress(videoAd.uclid, cliUbid, position, videoDuration)
                        // Integer division happens before the float conversion, so 12750 ms
                        // becomes 12.0. Start reports 0 as its percent.
                        controller.progressCallbacks[player]?.invoke(AdMappers.adItemToMap(videoAd), VideoActionType.VIDEO_PROGRESS, (position / 1000).toFloat(), 0)
                    }
                } catch (e: Exception) {
                    // A failure here is reported but does not stop polling, unlike the outer
                    // catch.
                    controller.reportError(
                        "Failed to fire player start event: ${e.message}",
                        ErrorCode.UNKNOWN,
                        e
                    )
                }
            }

            // Quartile tracking with OMSDK events
            if (percentage >= 25f && !playerState.firstQuartileFired) {
                if (session != null && !session.finished) {
                    try {
                        session.mediaEvents?.firstQuartile()
                    } catch (e: IllegalStateException) {
                        val message = "firstQuartile failed - session may be finished: ${e.message}"
                        ApiErrorException("ERROR_UNKNOWN", message, e)
                        session.finished = true
                    }
                }
                // The flag is set whatever happened with the session, so each quartile fires at
                // most once per state.
                playerState.firstQuartileFired = true

                // ========== REPORT TO SDK ANALYTICS ==========
                controller.reportVideoProgress(videoAd.uclid, cliUbid, position, duration)

                // ========== CALL PUBLISHER'S PROGRESS CALLBACK ==========
                controller.progressCallbacks[player]?.invoke(AdMappers.adItemToMap(videoAd), VideoActionType.VIDEO_PROGRESS, (position / 1000).toFloat(), 25)
            }
            // This uses the same pattern as the first quartile, at 50%.
            if (percentage >= 50f && !playerState.midpointFired) {
                if (session != null && !session.finished) {
                    try {
                        session.mediaEvents?.midpoint()
                    } catch (e: IllegalStateException) {
                        val message = "midpoint failed - session may be finished: ${e.message}"
                        ApiErrorException("ERROR_UNKNOWN", message, e)
                        session.finished = true
                    }
                }
                playerState.midpointFired = true

                // ========== REPORT TO SDK ANALYTICS ==========
                controller.reportVideoProgress(videoAd.uclid, cliUbid, position, duration)

                // ========== CALL PUBLISHER'S PROGRESS CALLBACK ==========
                controller.progressCallbacks[player]?.invoke(AdMappers.adItemToMap(videoAd), VideoActionType.VIDEO_PROGRESS, (position / 1000).toFloat(), 50)
            }
            // This uses the same pattern as the first quartile, at 75%.
            if (percentage >= 75f && !playerState.thirdQuartileFired) {
                if (session != null && !session.finished) {
                    try {
                        session.mediaEvents?.thirdQuartile()
                    } catch (e: IllegalStateException) {
                        val message = "thirdQuartile failed - session may be finished: ${e.message}"
                        ApiErrorException("ERROR_UNKNOWN", message, e)
                        session.finished = true
                    }
                }
                playerState.thirdQuartileFired = true

                // ========== REPORT TO SDK ANALYTICS ==========
                controller.reportVideoProgress(videoAd.uclid, cliUbid, position, duration)

                // ========== CALL PUBLISHER'S PROGRESS CALLBACK ==========
                controller.progressCallbacks[player]?.invoke(AdMappers.adItemToMap(videoAd), VideoActionType.VIDEO_PROGRESS, (position / 1000).toFloat(), 75)
            }
            // Completion fires at 95% or when playback ends. For example, 57000 of 60000 ms is
            // 95.0 and qualifies.
            if (percentage >= 95f || player.playbackState == Player.STATE_ENDED) {
                if (!playerState.completeFired) {
                    // Completion goes through the wrapper's sendComplete rather than mediaEvents
                    // directly, and is skipped when there is no session.
                    session?.sendComplete()
                    playerState.completeFired = true
                    // Unlike completeFired, this flag records that any completion has happened for
                    // this state.
                    playerState.hasCompletedOnce = true

                    // ========== REPORT TO SDK ANALYTICS ==========
                    controller.reportVideoProgress(videoAd.uclid, cliUbid, position, duration)
                    // ========== CALL PUBLISHER'S PROGRESS CALLBACK ==========
                    controller.progressCallbacks[player]?.invoke(AdMappers.adItemToMap(videoAd), VideoActionType.VIDEO_PROGRESS, (position / 1000).toFloat(), 100)
                }
            }

            // Polling continues after completion too, until an error or cancellation.
            return true
        } catch (e: Exception) {
            // Any exception here stops the loop. The message is the fixed prefix with the
            // exception's text appended.
            controller.reportError(
                ExceptionMessages.appendExceptionMessage(e, StringBuilder("Error in quartile tracking: ")),
                ErrorCode.UNKNOWN,
                e
            )
            return false
        }
    }
}
