/*
 * Minimizes a video ad into the PiP view in the same way as the plain minimize action. It also
 * matches the PiP mute icon and volume to the presenter's muted flag. It then finishes the
 * measurement session in the NORMAL player state before reporting MINIMIZE.
 */
package com.ai.osmos.internal

import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.events.VideoActionType
import com.iab.omid.library.osmosai.adsession.media.PlayerState

internal class MinimizeWithMuteAction(
    private val presenter: PipAdPresenter,
    private val player: ExoPlayer,
    private val videoAd: VideoAd,
    private val omidSession: AdSessionWrapper?
) : () -> Unit {
    override fun invoke() {
        // Move player view to PiP
        presenter.overlayContainer?.removeView(presenter.playerView)
        presenter.pipView?.setVideoView(presenter.playerView)

        // Update mute states
        presenter.pipView?.let { pipView ->
            val muted = presenter.muted
            // Mute syncing is skipped entirely while the PiP view has no player.
            if (pipView.player != null) {
                val context = pipView.context
                val iconName = if (muted) "mute" else "unmute"
                // The icon is looked up by drawable name at runtime, so drawables named mute and
                // unmute must exist in the app package.
                pipView.muteButton.setImageResource(
                    context.resources.getIdentifier(iconName, "drawable", context.packageName)
                )
                try {
                    pipView.player!!.volume = if (muted) 0f else 1f
                } catch (e: IllegalStateException) {
                    // Setting the volume on a released player throws here. The error is wrapped as
                    // ERROR_UNKNOWN and sent to the PiP view's callback instead of propagating.
                    val error = ApiErrorException(
                        "ERROR_UNKNOWN",
                        "Cannot update mute state on released player: ${e.message}",
                        e
                    )
                    pipView.errorCallback?.onError(error.errorCode, error.errorMessage, error)
                }
            }
        }

        presenter.overlayContainer?.visibility = View.GONE
        presenter.pipView?.visibility = View.VISIBLE

        presenter.pipView?.let {
            // This runs only when a PiP view exists, and the session is finished before the
            // minimize callback fires.
            PipAdPresenter.finishSession(
                it,
                omidSession,
                PlayerState.NORMAL
            )
        }

        // Truncated to whole seconds, so 61999 ms gives 61.0.
        val timeInSeconds = (player.currentPosition / 1000).toFloat()

        // Notify minimize
        presenter.renderedCallback?.let { callback ->
            callback(AdMappers.adItemToMap(videoAd), VideoActionType.MINIMIZE, timeInSeconds, null)
        }
    }
}
