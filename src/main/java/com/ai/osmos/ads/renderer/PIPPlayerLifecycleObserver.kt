/*
 * Ties a picture-in-picture ExoPlayer to its host's lifecycle: it pauses on pause and plays on
 * resume. On stop it runs the cleanup callback, and on destroy it runs cleanup, releases the
 * player and unregisters itself. Each caught failure is wrapped in an ApiErrorException with code
 * ERROR_UNKNOWN and passed to errorCallback.
 */
package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

import com.ai.osmos.internal.ApiErrorException
import com.ai.osmos.internal.AppDestroyedCallback
import com.ai.osmos.utils.error.ErrorCallback

internal class PIPPlayerLifecycleObserver(
    private val player: ExoPlayer,
    var errorCallback: ErrorCallback?,
    private val cleanup: AppDestroyedCallback?,
) : DefaultLifecycleObserver {

    override fun onPause(owner: LifecycleOwner) {
        try {
            player.pause()
        } catch (e: IllegalStateException) {
            val msg = e.message.toString()
            val error = ApiErrorException("ERROR_UNKNOWN", msg, e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        try {
            player.play()
        } catch (e: IllegalStateException) {
            val msg = e.message.toString()
            val error = ApiErrorException("ERROR_UNKNOWN", msg, e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        }
    }

    /**
     * Because errorCallback is cleared in finally, no failure after the first stop is reported,
     * including failures during destroy; cleanup also runs a second time on destroy.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        try {
            cleanup?.invoke()
        } catch (e: Exception) {
            val msg = e.message.toString()
            val error = ApiErrorException("ERROR_UNKNOWN", msg, e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        } finally {
            errorCallback = null
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        try {
            // Cleanup runs before release and removal, so if it throws, the player is not released
            // and the observer stays registered.
            cleanup?.invoke()
            player.release()
            owner.lifecycle.removeObserver(this)
        } catch (e: Exception) {
            val msg = e.message.toString()
            val error = ApiErrorException("ERROR_UNKNOWN", msg, e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        } finally {
            errorCallback = null
        }
    }
}
