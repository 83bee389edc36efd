/*
 * Runs as a suspend effect for a video ad's player view. It first passes visibility, load state
 * and impression inputs to the loader's updatePlayback, then pauses the attached player once the
 * view is hidden.
 */
package com.ai.osmos.internal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.ui.PlayerView
import com.ai.osmos.compose.loaders.VideoLoaderCompose
import kotlinx.coroutines.CoroutineScope

class PlayerPauseEffect(
    private val isViewVisible: State<Boolean>,
    private val playerView: PlayerView,
    private val loadState: VideoAdState,
    private val videoAd: VideoAd,
    private val cliUbid: String,
    private val loader: VideoLoaderCompose,
    private val uniqueKey: String,
    private val onAdImpression: (Map<String, Any?>, String) -> Unit,
    private val hasTrackedImpression: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Called on every run before the visibility check, so it runs whether or not a pause
        // follows.
        loader.updatePlayback(
            isViewVisible,
            playerView,
            loadState,
            videoAd,
            cliUbid,
            uniqueKey,
            onAdImpression,
            hasTrackedImpression
        )
        val player = playerView.player
        // Pauses only when the view is not visible and a player is attached.
        if (!isViewVisible.value && player != null) {
            // A hidden player that is already paused or stopped is left alone, so its saved state
            // is not written again.
            if (player.isPlaying) {
                val state = VideoLoaderCompose.getOrCreate(uniqueKey)
                // Saves the player's state under uniqueKey before pausing, while it still reflects
                // playback.
                PlayerStateUpdater(player).invoke(state)
                player.pause()
            }
        }
    }
}
