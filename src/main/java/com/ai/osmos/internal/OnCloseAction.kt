package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class OnCloseAction(
    private val videoAd: PipAdController,
    private val session: ImageAd
) : Function0<Unit> {
    /**
     * The close event is reported, with progress 0, before release() runs.
     */
    override fun invoke() {
        videoAd.renderCallback?.invoke(AdMappers.adItemToMap(session), VideoActionType.CLOSE, 0f, null)
        videoAd.release()
    }
}
