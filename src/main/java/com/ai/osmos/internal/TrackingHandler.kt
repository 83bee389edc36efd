/*
 * Base for ad views: records click, impression and video events through a shared
 * TrackingEventRegistrar and sends any failure to the ad view's error callback. Each track method
 * registers its event first, then, for clicks and impressions, hands a non-empty tracking URL
 * array to a helper. All failures are caught and passed to reportNetworkFailure. onError is the
 * one piece of mutable state; it is set through errorCallback or setErrorCallback and cleared by
 * clearReferences.
 */
package com.ai.osmos.internal

import android.content.Context
import android.util.Log
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

abstract class TrackingHandler internal constructor(
    context: Context?,
    config: AdsConfig,
) {
    companion object

    internal val registrar: TrackingEventRegistrar = TrackingEventRegistrar(
        context,
        config
    )
    var onError: ErrorCallback? = null

    /** [onError] under the name the ad views assign. */
    var errorCallback: ErrorCallback?
        get() = onError
        /**
         * Without a distinct JVM name, this setter and setErrorCallback(ErrorCallback?) would both
         * compile to the same signature and clash.
         */
        @JvmName("assignErrorCallback")
        set(value) {
            onError = value
        }
    internal val srcExtractor = ImageSrcExtractor()

    fun reportNetworkFailure(
        message: String,
        cause: Exception?
    ) {
        // Every caught tracking failure gets this code, whatever the exception was, including a
        // null id.
        val adError = ApiErrorException(
            errorCode = "ERROR_NETWORK_FAILURE",
            errorMessage = message,
            cause = cause,
        )
        // With no callback set, the failure is dropped without a report.
        onError?.onError(
            adError.errorCode,
            adError.errorMessage,
            adError
        )
    }

    /** Sets [onError]; null stops the reports. */
    fun setErrorCallback(callback: ErrorCallback?) {
        onError = callback
    }

    /** Drops the view's callback when the view is cleared. */
    fun clearReferences() {
        onError = null
    }

    internal suspend fun trackClick(
        uclid: String?,
        cliUbid: String?,
        trackingUrls: Array<TPElement>?
    ) {
        // The !! turns a null uclid or cliUbid into a NullPointerException, which the catch
        // reports like any other failure; the URL step then never runs.
        try {
            // TrackingParams and ErrorCallback are left at their defaults
            registrar.registerAdClickEvent(
                cliUbid!!,
                uclid!!
            )
            // A null or empty array skips URL collection; errors inside the block are routed to
            // onError by runSafely.
            if (!trackingUrls.isNullOrEmpty()) ErrorHandlingRunner.runSafely(onError) {
                TrackingMapCollector(trackingUrls, srcExtractor).collect()
            }
        } catch (e: Exception) {
            reportNetworkFailure(
                message = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Click tracking failed: ")),
                cause = e
            )
        }
    }

    suspend fun trackVideoAction(
        uclid: String?,
        cliUbid: String?,
        action: VideoActionType?,
        currentTime: Float
    ) {
        try {
            // A null action also throws here and is reported as a video action failure.
            registrar.registerVideoActionEvent(
                cliUbid!!,
                uclid!!,
                currentTime,
                action!!
            )
        } catch (e: Exception) {
            reportNetworkFailure(
                message = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Video action tracking failed: ")),
                cause = e
            )
        }
    }

    suspend fun trackVideoProgress(
        uclid: String?,
        cliUbid: String?,
        currentTime: Float,
        totalDuration: Float
    ) {
        try {
            // Both times are passed through unchecked, so a zero totalDuration is forwarded as is.
            registrar.registerVideoProgressEvent(
                cliUbid!!,
                uclid!!,
                currentTime,
                totalDuration
            )
        } catch (e: Exception) {
            reportNetworkFailure(
                message = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Video progress tracking failed: ")),
                cause = e
            )
        }
    }

    internal suspend fun trackImpression(
        uclid: String?,
        cliUbid: String?,
        position: Int,
        trackingUrls: Array<TPElement>?
    ) {
        Log.d("***** TAG", "executeImpression: ")
        try {
            // Registration comes first, so if it throws, the tracking URLs are not fetched.
            registrar.registerAdImpressionEvent(
                cliUbid!!,
                uclid!!,
                position
            )
            if (!trackingUrls.isNullOrEmpty()) ErrorHandlingRunner.runSafely(onError) {
                // Unlike the click path, which calls collect(), the batch object is invoked
                // directly.
                TrackingUrlBatchFetch(trackingUrls, srcExtractor)()
            }
        } catch (e: Exception) {
            reportNetworkFailure(
                message = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Impression tracking failed: ")),
                cause = e
            )
        }
    }
}
