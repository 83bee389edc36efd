package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class PipViewMuteToggleAction(
    private val controller: PipAdPresenter,
    private val adParams: VideoAd
) : () -> Unit {

    /**
     * Flips enabled, then reports MUTE when it is now true and UNMUTE otherwise.
     */
    override fun invoke() {
        controller.enabled = !controller.enabled
        controller.omidSession?.sendVolumeChange(if (!controller.enabled) 1f else 0f)
        val isEnabled = controller.enabled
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
