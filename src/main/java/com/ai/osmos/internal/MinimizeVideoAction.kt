package com.ai.osmos.internal

import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.events.VideoActionType

internal class MinimizeVideoAction(
    private val pipContainer: PipAdPresenter,
    private val player: ExoPlayer,
    private val adData: VideoAd
) : () -> Unit {
    override fun invoke() {
        // Move player view to PiP
        pipContainer.overlayContainer?.removeView(pipContainer.videoView)
        pipContainer.pipView?.setVideoView(pipContainer.videoView)

        pipContainer.overlayContainer?.visibility = View.GONE
        pipContainer.pipView?.visibility = View.VISIBLE

        // Integer division truncates before conversion: 2999 ms gives 2.0 seconds.
        val timeInSeconds = (player.currentPosition / 1000).toFloat()

        // Notify minimize
        pipContainer.renderCallback?.let { callback ->
            callback(adData.toMap(), VideoActionType.MINIMIZE, timeInSeconds, null)
        }
    }
}
