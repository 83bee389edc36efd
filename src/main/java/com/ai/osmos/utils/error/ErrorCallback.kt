package com.ai.osmos.utils.error

/** Given by the host app to hear of SDK failures: an error code, its message and the cause if any. */
interface ErrorCallback {
    fun onError(errorCode: String, errorMessage: String, throwable: Throwable? = null)
}
