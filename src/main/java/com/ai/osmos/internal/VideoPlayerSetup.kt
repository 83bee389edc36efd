/*
 * Prepares an ExoPlayer for a video ad and records it in the PlayerController's maps, which are
 * keyed by player or view. setup loads the media URI, sets volume from the stored mute flag and
 * swaps in a new PlayerEventListener. It then binds the player to its PlayerView and, for a
 * LifecycleOwner context, adds a lifecycle observer.
 */
package com.ai.osmos.internal

import android.content.Context
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import java.lang.ref.WeakReference

internal class VideoPlayerSetup(
    private val player: ExoPlayer,
    private val controller: PlayerController,
    private val videoAd: VideoAd,
    private val cliUbid: String,
    private val muteButton: ImageButton?,
    private val playerView: PlayerView,
    private val context: Context,
    private val adSessionWrapper: AdSessionWrapper?,
    private val mediaUri: String
) {

    suspend fun setup() {
        val mediaItem = MediaItem.Builder().setUri(mediaUri).build()
        player.setMediaItem(mediaItem)
        player.prepare()

        // A player with no mutedByPlayer entry counts as unmuted and gets volume 1.
        val muted = controller.mutedByPlayer[player] == true
        val volume = if (muted) 0f else 1f
        try {
            player.volume = volume
        } catch (e: IllegalStateException) {
            // A volume failure is reported, but setup carries on.
            controller.reportError("Cannot set initial volume on released player: ${e.message}", ErrorCode.UNKNOWN, e)
        }

        controller.removePlayerListener(player)

        val playerListener = PlayerEventListener(muteButton, controller, player, adSessionWrapper)
        player.addListener(playerListener)
        controller.playerListeners[player] = playerListener

        // Maps the view to this player, overwriting any player held for the same view.
        controller.playerByView[playerView] = player
        playerView.player = player
        // Playback does not start here; the pre-draw listener sets playWhenReady, maybe before this runs.

        // A context that is not a LifecycleOwner gets neither an observer nor a sessionByPlayer
        // entry.
        val lifecycleOwner = context as? LifecycleOwner
        if (lifecycleOwner != null) {
            val ownerRef = WeakReference(lifecycleOwner)
            val lifecycleObserver = VideoPlayerLifecycleObserver(
                player,
                controller.errorCallback,
                adSessionWrapper,
                PlayerSessionFinisher(controller),
                controller.adTracker,
                videoAd
            )
            ownerRef.get()?.lifecycle?.addObserver(lifecycleObserver)
            // The observer is recorded only if the owner is still reachable at this point.
            if (ownerRef.get() != null) {
                controller.lifecycleObserverByPlayer[player] = lifecycleObserver
            }

            // A null session wrapper leaves sessionByPlayer untouched for this player.
            adSessionWrapper?.let { controller.sessionByPlayer[player] = it }
        }
    }
}
