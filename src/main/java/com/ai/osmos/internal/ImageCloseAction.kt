/*
 * Closes an image ad: sends the ad as a map with a CLOSE action at time 0 to the controller's
 * render callback, if set, then releases the controller.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class ImageCloseAction(
    private val controller: PipAdController,
    private val imageAd: ImageAd
) : Function0<Unit> {
    override fun invoke() {
        controller.renderCallback?.invoke(AdMappers.adItemToMap(imageAd), VideoActionType.CLOSE, 0f, null)
        controller.release()
    }
}
