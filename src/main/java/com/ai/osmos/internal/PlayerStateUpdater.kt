/*
 * Copies the player's position and mute state into a VideoAdState and always marks it as playing
 * before the pause.
 */
package com.ai.osmos.internal

import androidx.media3.common.Player

internal class PlayerStateUpdater(
  private val player: Player
) : (VideoAdState) -> Unit {
  override fun invoke(state: VideoAdState) {
    state.wasPlayingBeforePause = true
    state.lastKnownPosition = player.currentPosition
    state.isMuted = player.volume == 0f
  }
}
