/*
 * Pauses and resumes a video ad's player as the host lifecycle changes. On ON_PAUSE it sets the
 * global VideoLoaderCompose.paused flag. If the player is playing, it also stores the player's
 * state into the per-key entry from getOrCreate and then pauses. On ON_RESUME it clears the flag
 * and passes the view, the visibility, the load state and the impression details to
 * loader.updatePlayback.
 */
package com.ai.osmos.compose.loaders

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.ui.PlayerView
import com.ai.osmos.internal.PlayerStateCapture
import com.ai.osmos.internal.VideoAd
import com.ai.osmos.internal.VideoAdState
import com.ai.osmos.internal.getOrCreate

internal class VideoAdLifecycleObserver(
    private val playerView: PlayerView,
    private val key: String,
    private val isViewVisible: State<Boolean>,
    private val loadState: VideoAdState,
    private val videoAd: VideoAd,
    private val cliUbid: String,
    private val loader: VideoLoaderCompose,
    private val onAdImpression: ((Map<String, Any?>, String) -> Unit)?,
    private val hasTrackedImpression: MutableState<Boolean>
) : LifecycleEventObserver {

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        // With no player attached, every event is ignored, and the paused flag is left as it was.
        val player = playerView.player ?: return
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                VideoLoaderCompose.paused = true
                // State is captured only while playing, and before pause() is called. A player
                // that is already paused leaves the stored entry for this key untouched.
                if (player.isPlaying) {
                    PlayerStateCapture(player)
                        .invoke(VideoLoaderCompose.getOrCreate(key))
                    player.pause()
                }
            }

            Lifecycle.Event.ON_RESUME -> {
                // Resuming does not restart the player directly. Whether and how playback
                // continues is left to updatePlayback, which is given the current visibility
                // state.
                VideoLoaderCompose.paused = false
                loader.updatePlayback(
                    isViewVisible, playerView,
                    loadState, videoAd, cliUbid, key, onAdImpression, hasTrackedImpression
                )
            }

            else -> {}
        }
    }
}
