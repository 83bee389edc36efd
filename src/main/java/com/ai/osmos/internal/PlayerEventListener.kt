/*
 * Listens to one ExoPlayer for a video ad: once ready it shows the mute button, at the end it
 * sends the OMID complete event once, resets the player's quartile flags and restarts playback to
 * loop, and on errors it turns the error code into a message and error type for the controller. It
 * reads the controller's quartile state and pending-resume maps, both keyed by this player.
 */
package com.ai.osmos.internal

import android.view.View
import android.widget.ImageButton
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Handles player state changes & error reporting
 */
internal class PlayerEventListener(
    private val muteButton: ImageButton?,
    private val playerController: PlayerController,
    private val player: ExoPlayer?,
    private val adSession: AdSessionWrapper?,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                muteButton?.visibility  = View.VISIBLE
            }

            Player.STATE_ENDED -> {
                // Null when the controller holds no quartile state for this player; then no
                // complete event is sent and the resets below do nothing.
                val quartileState = playerController.quartileStateByPlayer[player]

                // Sends complete once per run through the video; hasCompletedOnce stays true after
                // the reset below.
                if (quartileState != null && !quartileState.completeFired) {
                    adSession?.sendComplete()
                    quartileState.completeFired = true
                    quartileState.hasCompletedOnce = true
                }

                // Clearing the flags lets the next loop fire start and quartile events again.
                quartileState?.playerStartFired    = false
                quartileState?.firstQuartileFired  = false
                quartileState?.midpointFired       = false
                quartileState?.thirdQuartileFired  = false
                quartileState?.completeFired       = false

                // Restarts from the beginning and resumes, so the ad loops, unless the player was
                // paused because its view left the screen; becoming visible resumes it then.
                player?.seekTo(0)
                // No entry counts as not paused, so playback resumes; an entry of true leaves
                // playWhenReady false.
                val paused = playerController.pendingResumeEvent[player] ?: false

                player?.playWhenReady = !paused
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Unlisted codes fall back to the exception's own message.
        val detailedMessage = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                "Network connection failed while loading video"

            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Network connection timeout while loading video"

            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ->
                "Video file is corrupted or malformed"

            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                "Video manifest is corrupted or malformed"

            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                "Video decoder initialization failed"

            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ->
                "Audio track initialization failed"

            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR ->
                "DRM system error"

            else -> {
                "Video playback error: ${error.message}"
            }
        }

        // Only network and parsing codes get a specific type; decoder, audio track and DRM
        // failures keep their detailed message but report UNKNOWN.
        val errorType = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT  ->
                ErrorCode.NETWORK_FAILURE

            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED   ->
                ErrorCode.UNSUPPORTED_VIDEO_FORMAT

            else -> ErrorCode.UNKNOWN
        }

        playerController.reportError(
            customMessage = detailedMessage,
            error = errorType,
            e = error
        )
    }
}
