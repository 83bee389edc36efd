/*
 * Gives the image loader and the player controller the same error callback, so failures from
 * either reach one receiver.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.utils.error.ErrorCallback

internal class ErrorCallbackUpdater(
    private val imageLoader: ImageLoader,
    private val errorCallback: ErrorCallback,
    private val playerController: PlayerController
) {
    suspend fun invoke() {
        imageLoader.errorCallback = errorCallback
        playerController.errorCallback = errorCallback
    }
}
