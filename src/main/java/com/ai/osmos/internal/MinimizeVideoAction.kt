/*
 * Moves the shared player view from the overlay into the PiP view and swaps the visibility of the
 * two. It then reports a MINIMIZE action with the playback position in seconds.
 */
package com.ai.osmos.internal

import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.events.VideoActionType

internal class MinimizeVideoAction(
    private val presenter: PipAdPresenter,
    private val player: ExoPlayer,
    private val videoAd: VideoAd
) : () -> Unit {
    override fun invoke() {
        // Move player view to PiP
        presenter.overlayContainer?.removeView(presenter.playerView)
        presenter.pipView?.setVideoView(presenter.playerView)

        presenter.overlayContainer?.visibility = View.GONE
        presenter.pipView?.visibility = View.VISIBLE

        // Integer division truncates to whole seconds before the conversion, so 2500 ms gives 2.0.
        val timeInSeconds = (player.currentPosition / 1000).toFloat()

        // Notify minimize
        presenter.renderedCallback?.let { callback ->
            callback(AdMappers.adItemToMap(videoAd), VideoActionType.MINIMIZE, timeInSeconds, null)
        }
    }
}
