package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

import com.ai.osmos.internal.AdSessionLifecycleHandler
import com.ai.osmos.internal.AdSessionWrapper
import com.ai.osmos.internal.ApiErrorException
import com.ai.osmos.internal.AppStoppedAction
import com.ai.osmos.internal.OnAppStoppedAction
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.ReleaseVideoPlayerAction
import com.ai.osmos.internal.VideoAd
import com.ai.osmos.internal.VideoObserverReset
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Keeps an ExoPlayer and its ad session in step with a host lifecycle. Stop and destroy are routed
 * through AdSessionLifecycleHandler.
 */
internal class VideoPlayerLifecycleObserver(
    val player: ExoPlayer,
    var errorCallback: ErrorCallback?,
    var videoAdController: AdSessionWrapper?,
    val stateChangeHandler: ((ExoPlayer, String) -> Unit)?,
    var playbackListener: AdTracker?,
    val videoAd: VideoAd
) : DefaultLifecycleObserver {
    // Adding the observer to a resumed host replays onResume; only a pause by the host is resumed.
    private var pausedByHost = false

    override fun onPause(owner: LifecycleOwner) {
        pausedByHost = true
        // Only IllegalStateException is caught here. If the player call throws, the ad session
        // call after it is skipped.
        try {
            player.pause()
            videoAdController?.pausePlayer()
        } catch (e: IllegalStateException) {
            val msg = e.message.toString()
            val error = ApiErrorException("ERROR_UNKNOWN", msg, e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        if (!pausedByHost) return
        try {
            player.play()
            videoAdController?.resumePlayer()
        } catch (e: IllegalStateException) {
            val msg = e.message.toString()
            val error = ApiErrorException("ERROR_UNKNOWN", msg, e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // No release action on stop; the player is only released on destroy
        AdSessionLifecycleHandler.handleVideoLifecycleEvent(
            "onStop",
            videoAdController,
            "App stopped",
            errorCallback,
            owner,
            this,
            VideoObserverReset(this),
            OnAppStoppedAction(this),
            null
        )
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Uses the same handler as onStop, but passes the player-level reset, the stopped action
        // and a release action. This is the only place a release action is passed.
        AdSessionLifecycleHandler.handleVideoLifecycleEvent(
            "onDestroy",
            videoAdController,
            "App destroyed",
            errorCallback,
            owner,
            this,
            VideoObserverReset(this),
            AppStoppedAction(this),
            ReleaseVideoPlayerAction(this)
        )
    }
}
