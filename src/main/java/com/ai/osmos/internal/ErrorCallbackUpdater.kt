package com.ai.osmos.internal

import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.utils.error.ErrorCallback

internal class ErrorCallbackUpdater(
    private val loader: ImageLoader,
    private val errorCallback: ErrorCallback,
    private val adController: PlayerController
) {
    /**
     * Points the image loader and the player controller at the same error callback.
     */
    suspend fun invoke() {
        loader.errorCallback = errorCallback
        adController.errorCallback = errorCallback
    }
}
