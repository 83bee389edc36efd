package com.ai.osmos.internal

import android.content.Context
import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Views must be touched on the main thread, so player setup switches to Main. Any exception,
 * including reading the URL, is reported as UNKNOWN and not rethrown.
 */
internal suspend fun loadVideoTask(
    adSessionData: VideoAd,
    errorLogger: VideoLoader,
    player: ExoPlayer,
    ubid: String,
    muteButton: ImageButton?,
    playerView: PlayerView,
    context: Context,
    obstructionRegistry: AdSessionWrapper?
) {
    try {
        val videoUrl = adSessionData.elements.value
        withContext(Dispatchers.Main) {
            VideoPlayerSetup(
                player,
                errorLogger,
                adSessionData,
                ubid,
                muteButton,
                playerView,
                context,
                obstructionRegistry,
                videoUrl
            ).setup()
        }
    } catch (e: Exception) {
        "Error loading video: ${e.message}".apply { errorLogger.reportError(this, ErrorCode.UNKNOWN, e) }
    }
}
