package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class MuteToggleAction3(
    private val controller: PipAdPresenter,
    private val adParams: VideoAd
) : () -> Unit {

    /**
     * Flips muted, then reports MUTE when it is now true and UNMUTE otherwise.
     */
    override fun invoke() {
        controller.muted = !controller.muted
        controller.omidSession?.sendVolumeChange(if (!controller.muted) 1f else 0f)
        val isEnabled = controller.muted
        // Integer division truncates, so 1999 ms is reported as 1 second.
        val currentSeconds = (controller.exoPlayer?.currentPosition ?: 0L).div(1000L)
        controller.renderedCallback?.invoke(
            AdMappers.adItemToMap(adParams),
            if (isEnabled) VideoActionType.MUTE else VideoActionType.UNMUTE,
            currentSeconds.toFloat(),
            null
        )
    }
}
