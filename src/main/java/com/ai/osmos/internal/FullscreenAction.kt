/*
 * Invoked with no arguments, it sends the current ad as a map, FULLSCREEN and the playback
 * position to the render callback, only when both exist. Milliseconds become float seconds, e.g.
 * 12500 → 12.5; no player gives 0.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

/**
 * Reports a fullscreen action with the current playback position in seconds.
 */
internal class FullscreenAction(
    private val controller: PipAdController,
) : () -> Unit {
    override fun invoke() {
        val currentPosition = (controller.player?.currentPosition ?: 0L) / 1000f
        val activeVideoAd = controller.currentAdItem
        val renderCallback = controller.renderCallback
        if (activeVideoAd != null && renderCallback != null) {
            renderCallback(
                AdMappers.adItemToMap(activeVideoAd),
                VideoActionType.FULLSCREEN,
                currentPosition,
                null,
            )
        }
    }
}
