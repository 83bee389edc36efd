package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

/**
 * Reports the close action with the current playback position in seconds, then releases the controller.
 */
internal class VideoCloseAction(
    private val controller: PipAdController
) : () -> Unit {
    override fun invoke() {
        val player = controller.player
        // Converts milliseconds to seconds, and a missing player counts as 0. Example: 12500 ms
        // gives 12.5.
        val position = (player?.currentPosition ?: 0L) / 1000.0f
        val ad = controller.currentAdItem
        val cb = controller.renderCallback
        if (ad != null && cb != null) {
            cb(AdMappers.adItemToMap(ad), VideoActionType.CLOSE, position, null)
        }
        // Release runs even when no ad or callback is set.
        controller.release()
    }
}
