package com.ai.osmos.internal

/**
 * Forwards its arguments to trackVideoProgress unchanged.
 */
internal suspend fun loadAdCoroutine(loader: AdTracker, requestId: String, adId: String, surfaceWidth: Float, surfaceHeight: Float) {
    loader.trackVideoProgress(requestId, adId, surfaceWidth, surfaceHeight)
}
