/*
 * Closes the PIP ad. It ends the OMID session, reports CLOSE to renderedCallback at the position
 * in whole seconds (2500 ms gives 2.0, no player gives 0), then cleans up.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class PipCloseAction(
    private val presenter: PipAdPresenter,
    private val videoAd: VideoAd
) : () -> Unit {

    override fun invoke() {
        presenter.endOmidSession("User closed PIP")
        val currentTime = (presenter.exoPlayer?.currentPosition ?: 0L).div(1000).toFloat()
        presenter.renderedCallback?.invoke(
            AdMappers.adItemToMap(videoAd),
            VideoActionType.CLOSE,
            currentTime,
            null
        )
        presenter.cleanup()
    }
}
