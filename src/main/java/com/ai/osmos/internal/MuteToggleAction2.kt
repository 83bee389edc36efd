package com.ai.osmos.internal

import android.app.Activity
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Mute toggle lambda for the PiP ad presenter
internal class MuteToggleAction2(
    private val controller: PipAdPresenter,
    private val player: ExoPlayer,
    private val activity: Activity,
    private val volumeCallback: AdSessionWrapper?,
    private val ad: VideoAd,
    private val ubid: String
) : () -> Unit {
    override fun invoke() {
        // Enabled means muted after the toggle, so wasMuted is the state before this tap.
        controller.muted = !controller.muted
        val wasMuted = !controller.muted
        val actionType = if (wasMuted) VideoActionType.UNMUTE else VideoActionType.MUTE
        try {
            player.volume = if (wasMuted) 1f else 0f
        } catch (e: IllegalStateException) {
            controller.reportError("Cannot set volume on released player: ${e.message}", e)
            // On a released player, return before the icon, callbacks and tracking, though muted
            // stays flipped.
            return
        }
        controller.fullscreenMuteButton.setImageResource(
            activity.resources.getIdentifier(
                if (controller.muted) "mute" else "unmute", "drawable", activity.packageName
            )
        )
        // Whole seconds, converted to float
        val cpt = (player.currentPosition / 1000).toFloat()

        // Report the new volume
        volumeCallback?.sendVolumeChange(if (controller.muted) 0f else 1f)

        val tracker = controller.adTracker
        // Tracking runs on IO in the tracker's scope so the tap returns at once.
        tracker.coroutineScope.launch(Dispatchers.IO) {
            tracker.trackVideoAction(
                ad.uclid, ubid, actionType, cpt
            )
        }
        // Reports the new state, matching actionType.
        controller.renderedCallback?.invoke(
            AdMappers.adItemToMap(ad), if (controller.muted) VideoActionType.MUTE else VideoActionType.UNMUTE, cpt, null
        )
    }
}
