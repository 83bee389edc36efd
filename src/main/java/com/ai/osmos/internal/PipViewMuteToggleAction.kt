package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class PipViewMuteToggleAction(
    private val presenter: PipAdPresenter,
    private val ad: VideoAd
) : () -> Unit {

    /**
     * Flips enabled, then reports MUTE when it is now true and UNMUTE otherwise.
     */
    override fun invoke() {
        presenter.enabled = !presenter.enabled
        presenter.omidSession?.sendVolumeChange(if (!presenter.enabled) 1f else 0f)
        val isEnabled = presenter.enabled
        // Integer division truncates, so 1999 ms is reported as 1 second.
        val currentSeconds = (presenter.exoPlayer?.currentPosition ?: 0L).div(1000L)
        presenter.renderedCallback?.invoke(
            AdMappers.adItemToMap(ad),
            if (isEnabled) VideoActionType.MUTE else VideoActionType.UNMUTE,
            currentSeconds.toFloat(),
            null
        )
    }
}
