package com.ai.osmos.internal

import com.ai.osmos.utils.error.ErrorCallback

/**
 * Like the member setter, this accepts only a non-null callback.
 */
internal suspend fun BannerAdViewComposeImpl.setErrorCallback(callback: ErrorCallback) {
    errorCallback = callback
}
