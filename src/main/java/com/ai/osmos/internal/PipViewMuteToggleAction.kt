/*
 * Toggles the presenter's mute flag, then tells the OMID session and renderedCallback, with the
 * position given in whole seconds.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class PipViewMuteToggleAction(
    private val presenter: PipAdPresenter,
    private val ad: VideoAd
) : () -> Unit {

    /**
     * Flips muted, then reports MUTE when it is now true and UNMUTE otherwise.
     */
    override fun invoke() {
        presenter.muted = !presenter.muted
        // This reads muted after the flip, so a newly muted view sends 0. The ExoPlayer volume
        // itself is not set here.
        presenter.omidSession?.sendVolumeChange(if (!presenter.muted) 1f else 0f)
        val isMuted = presenter.muted
        val currentSeconds = (presenter.exoPlayer?.currentPosition ?: 0L).div(1000L)
        presenter.renderedCallback?.invoke(
            AdMappers.adItemToMap(ad),
            if (isMuted) VideoActionType.MUTE else VideoActionType.UNMUTE,
            currentSeconds.toFloat(),
            null
        )
    }
}
