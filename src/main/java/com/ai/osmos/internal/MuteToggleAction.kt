/*
 * Toggles mute on the owning PiP controller's player and reports the new state, with the playback
 * position, through the render callback.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class MuteToggleAction(
    private val owner: PipAdController,
) : Function0<Unit> {
    override fun invoke() {
        owner.active = !owner.active
        try {
            owner.player?.volume = if (owner.active) 0f else 1f
        } catch (e: Exception) {
            owner.reportError("Failed to set mute state: ${e.message}", e)
        }
        // Converts the position from milliseconds to seconds, so 2500 becomes 2.5; a null player
        // gives 0.
        val positionSec = ((owner.player?.currentPosition ?: 0L) / 1_000f)
        owner.currentAdItem?.let { ad ->
            owner.renderCallback?.invoke(
                AdMappers.adItemToMap(ad),
                if (owner.active) VideoActionType.MUTE else VideoActionType.UNMUTE,
                positionSec,
                null,
            )
        }
    }
}
