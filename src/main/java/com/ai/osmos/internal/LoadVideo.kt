/*
 * Sets up playback of a video ad from a coroutine, taking the video address from the ad's element
 * value. View and player setup run on the main thread, whatever dispatcher the caller uses. Any
 * exception becomes an UNKNOWN error on the controller instead of propagating.
 */
package com.ai.osmos.internal

import android.content.Context
import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadVideo(
    videoAd: VideoAd,
    playerController: PlayerController,
    player: ExoPlayer,
    cliUbid: String,
    muteButton: ImageButton?,
    playerView: PlayerView,
    context: Context,
    omidSession: AdSessionWrapper?
) {
    try {
        val videoUrl = videoAd.elements.value
        withContext(Dispatchers.Main) {
            VideoPlayerSetup(
                player,
                playerController,
                videoAd,
                cliUbid,
                muteButton,
                playerView,
                context,
                omidSession,
                videoUrl
            ).setup()
        }
    } catch (e: Exception) {
        playerController.reportError("Error loading video: ${e.message}", ErrorCode.UNKNOWN, e)
    }
}
