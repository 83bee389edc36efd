package com.ai.osmos.internal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.ui.PlayerView
import com.ai.osmos.compose.loaders.VideoLoaderCompose
import kotlinx.coroutines.CoroutineScope

class PlayerPauseEffect(
    private val pauseRequestedState: State<Boolean>,
    private val playerView: PlayerView,
    private val stateHolder: VideoAdState,
    private val playerModel: VideoAd,
    private val loaderKey: String,
    private val loader: VideoLoaderCompose,
    private val playerKey: String,
    private val onStateChange: (Map<String, Any?>, String) -> Unit,
    private val isPlayingState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loader.updatePlayback(
            pauseRequestedState,
            playerView,
            stateHolder,
            playerModel,
            loaderKey,
            playerKey,
            onStateChange,
            isPlayingState
        )
        val player = playerView.player
        // Pauses only when no pause is requested and a player is attached.
        if (!pauseRequestedState.value && player != null) {
            if (player.isPlaying) {
                val st = VideoLoaderCompose.getOrCreate(playerKey)
                // Saves the player's state under playerKey before pausing, while it still reflects
                // playback.
                PlayerStateUpdater(player).invoke(st)
                player.pause()
            }
        }
    }
}
