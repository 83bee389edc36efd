/*
 * Handles lifecycle events named "onStop" or "onDestroy" for ad views; any other event name does
 * nothing. On these events it ends OMID sessions, removes the lifecycle observer on destroy and
 * runs the caller's cleanup callbacks. The single-session and video handlers wrap failures as
 * ApiErrorException with code ERROR_UNKNOWN and pass them to the optional ErrorCallback.
 * endOmidSession and endOmidSessions finish each session and then drop it from the shared
 * OmidSessionCache, catching failures per session.
 */
package com.ai.osmos.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import com.ai.osmos.ads.renderer.loaders.MultiAdDestroyCallback
import com.ai.osmos.utils.error.ErrorCallback

internal object AdSessionLifecycleHandler {

    fun handleLifecycleEvent(
        lifecycleEvent: String,
        omidSessionWrapper: AdSessionWrapper?,
        reason: String,
        errorCallback: ErrorCallback?,
        owner: LifecycleOwner,
        observer: DefaultLifecycleObserver,
        onStopCallback: () -> Unit,
        onDestroyCallback: (() -> Unit)?
    ) {
        try {
            when (lifecycleEvent) {
                "onStop" -> {
                    // endOmidSession catches its own errors, so a failure to end the session is
                    // reported and onStopCallback still runs.
                    endOmidSession(omidSessionWrapper, reason, errorCallback)
                    onStopCallback()
                }
                "onDestroy" -> {
                    endOmidSession(omidSessionWrapper, reason, errorCallback)
                    onStopCallback()
                    // Destroy repeats the stop work, then removes the observer so that no further
                    // events reach it before the destroy callback runs.
                    owner.lifecycle.removeObserver(observer)
                    onDestroyCallback?.invoke()
                }
            }
        } catch (e: Exception) {
            // Any exception from the callbacks or from removing the observer lands here. Its
            // message is prefixed with the event name, and it is dropped when errorCallback is
            // null.
            val exception = ApiErrorException(
                "ERROR_UNKNOWN",
                ExceptionMessages.appendExceptionMessage(e, StringBuilder("Error during ").append(lifecycleEvent).append(": ")),
                cause = e
            )
            errorCallback?.onError(
                exception.errorCode,
                exception.errorMessage,
                exception
            )
        }
    }

    fun handleSessionsLifecycleEvent(
        lifecycleEvent: String,
        sessions: ArrayList<AdSessionWrapper>,
        reason: String,
        owner: LifecycleOwner,
        observer: DefaultLifecycleObserver,
        multiAdObserver: MultiAdDestroyCallback?
    ) {
        try {
            when (lifecycleEvent) {
                "onStop" -> {
                    endOmidSessions(sessions, reason)
                }
                "onDestroy" -> {
                    endOmidSessions(sessions, reason)
                    owner.lifecycle.removeObserver(observer)
                    multiAdObserver?.let { }
                }
            }
        } catch (e: Exception) {
            ApiErrorException(
                "ERROR_UNKNOWN",
                ExceptionMessages.appendExceptionMessage(e, StringBuilder("Error during multi-session ").append(lifecycleEvent).append(": ")),
                cause = e
            )
        }
    }

    fun handleVideoLifecycleEvent(
        lifecycleEvent: String,
        omidSessionWrapper: AdSessionWrapper?,
        reason: String,
        errorCallback: ErrorCallback?,
        owner: LifecycleOwner,
        observer: VideoPlayerLifecycleObserver,
        onReleasePlayer: () -> Unit,
        onPauseVideo: () -> Unit,
        onReleaseVideoPlayer: ReleaseVideoPlayerAction?
    ) {
        try {
            when (lifecycleEvent) {
                "onStop" -> {
                    // On stop nothing happens without a session. The video is paused before the
                    // session ends, and the player is released after it.
                    omidSessionWrapper?.let {
                        onPauseVideo()
                        endOmidSession(it, reason, errorCallback)
                        onReleasePlayer()
                    }
                }
                "onDestroy" -> {
                    // On destroy the video is paused even without a session, and the player is
                    // released through onReleaseVideoPlayer rather than onReleasePlayer.
                    onPauseVideo()
                    endOmidSession(omidSessionWrapper, reason, errorCallback)
                    owner.lifecycle.removeObserver(observer)
                    onReleaseVideoPlayer?.invoke()
                }
            }
        } catch (e: Exception) {
            val exception = ApiErrorException(
                "ERROR_UNKNOWN",
                ExceptionMessages.appendExceptionMessage(e, StringBuilder("Error during video ").append(lifecycleEvent).append(": ")),
                cause = e
            )
            errorCallback?.onError(
                exception.errorCode,
                exception.errorMessage,
                exception
            )
        }
    }

    fun endOmidSession(
        omidSessionWrapper: AdSessionWrapper?,
        reason: String,
        errorCallback: ErrorCallback?
    ) {
        omidSessionWrapper?.let { wrapper ->
            try {
                wrapper.finish()
                // The session leaves the cache only after finish succeeds; if finish throws, it
                // stays cached and the error is reported.
                OmidSessionCache.instance.removeSession(omidSessionWrapper)
            } catch (e: Exception) {
                val exception = ApiErrorException(
                    "ERROR_UNKNOWN",
                    ExceptionMessages.appendExceptionMessage(e, StringBuilder("Error ending OMID session for ").append(reason).append(": ")),
                    cause = e
                )
                errorCallback?.onError(
                    exception.errorCode,
                    exception.errorMessage,
                    exception
                )
            }
        }
    }

    fun endOmidSessions(
        sessions: ArrayList<AdSessionWrapper>,
        reason: String
    ) {
        try {
            // Iterates over a copy of the list, and each session has its own try, so the others
            // still finish when one throws.
            sessions.toList().forEach { session ->
                try {
                    session.finish()
                    OmidSessionCache.instance.removeSession(session)
                } catch (e: Exception) {
                    ApiErrorException(
                        "ERROR_UNKNOWN",
                        "Error finishing individual OMID session: ${e.message}",
                        cause = e
                    )
                }
            }
            // The list is cleared even when some sessions failed to finish, while those failed
            // sessions remain in the cache.
            sessions.clear()
        } catch (e: Exception) {
            ApiErrorException(
                "ERROR_UNKNOWN",
                ExceptionMessages.appendExceptionMessage(e, StringBuilder("Error ending OMID sessions for ").append(reason).append(": ")),
                cause = e
            )
        }
    }
}
