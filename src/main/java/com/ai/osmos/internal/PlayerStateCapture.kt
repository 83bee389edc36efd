/*
 * Records into a VideoAdState that playback was running, the player's current position, and
 * whether its volume is zero.
 */
package com.ai.osmos.internal

import androidx.media3.common.Player

internal class PlayerStateCapture(val player: Player) : (VideoAdState) -> Unit {
    override fun invoke(state: VideoAdState) {
        state.apply {
            wasPlayingBeforeBackground = true
            lastKnownPosition = player.currentPosition
            isMuted = player.volume == 0f
        }
    }
}
