package com.ai.osmos.internal

import android.app.Activity
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Mute toggle lambda for the fullscreen overlay of the PiP ad presenter
internal class FullscreenMuteToggleAction(
    private val presenter: PipAdPresenter,
    private val player: ExoPlayer,
    private val activity: Activity,
    private val omidSession: AdSessionWrapper?,
    private val ad: VideoAd,
    private val cliUbid: String
) : () -> Unit {
    override fun invoke() {
        // muted is the state after the toggle, so wasMuted is the state before this tap.
        presenter.muted = !presenter.muted
        val wasMuted = !presenter.muted
        val actionType = if (wasMuted) VideoActionType.UNMUTE else VideoActionType.MUTE
        try {
            player.volume = if (wasMuted) 1f else 0f
        } catch (e: IllegalStateException) {
            presenter.reportError("Cannot set volume on released player: ${e.message}", e)
            // On a released player, return before the icon, callbacks and tracking, though muted
            // stays flipped.
            return
        }
        presenter.fullscreenMuteButton.setImageResource(
            activity.resources.getIdentifier(
                if (presenter.muted) "mute" else "unmute", "drawable", activity.packageName
            )
        )
        // Whole seconds, converted to float
        val positionSec = (player.currentPosition / 1000).toFloat()

        // Report the new volume
        omidSession?.sendVolumeChange(if (presenter.muted) 0f else 1f)

        val tracker = presenter.adTracker
        // Tracking runs on IO in the tracker's scope so the tap returns at once.
        tracker.coroutineScope.launch(Dispatchers.IO) {
            tracker.trackVideoAction(
                ad.uclid, cliUbid, actionType, positionSec
            )
        }
        // Reports the new state, matching actionType.
        presenter.renderedCallback?.invoke(
            AdMappers.adItemToMap(ad), if (presenter.muted) VideoActionType.MUTE else VideoActionType.UNMUTE, positionSec, null
        )
    }
}
