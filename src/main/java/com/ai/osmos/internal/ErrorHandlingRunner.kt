/*
 * Turns failures of suspend work into a null result and reports them to an optional error
 * callback.
 */
package com.ai.osmos.internal

import com.ai.osmos.utils.error.ErrorCallback

internal object ErrorHandlingRunner {
    // Runs the block and reports any failure to the callback; returns null on failure
    suspend fun <T> runSafely(
        errorCallback: ErrorCallback?,
        block: suspend () -> T
    ): T? {
        return try {
            block()
        } catch (error: ApiErrorException) {
            if (errorCallback != null) {
                errorCallback.onError(error.errorCode, error.errorMessage, error)
            }
            null
        } catch (e: Exception) {
            // Any other exception reports ERROR_UNKNOWN, with fallback text when its message is
            // null.
            errorCallback?.onError(
                "ERROR_UNKNOWN",
                e.message ?: "Unknown error occurred",
                e
            )
            null
        }
    }
}
