package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PipMuteAction(
    private val pipView: InAppPIPView,
    private val activity: Activity,
    private val videoAd: VideoAd,
    private val cliUbid: String
) : () -> Unit {

    /**
     * wasMuted is the state before the toggle, and the new volume follows it: a view that was not
     * muted goes to 0.
     */
    override fun invoke() {
        val wasMuted = pipView.muted

        pipView.muted = !pipView.muted
        val actionType = if (pipView.muted) VideoActionType.MUTE else VideoActionType.UNMUTE

        // A released player throws here. The error goes to errorCallback, muted is set back and
        // nothing after this runs.
        try {
            pipView.player?.volume = if (!wasMuted) 0f else 1f
        } catch (e: IllegalStateException) {
            val message = "Cannot set volume on released player: ${e.message}"
            val error = ApiErrorException("ERROR_UNKNOWN", message, e)
            pipView.errorCallback?.onError(error.errorCode, error.errorMessage, error)
            pipView.muted = wasMuted
            return
        }

        val drawableRes = if (pipView.muted) "mute" else "unmute"
        // The icon is looked up by name at run time, either "mute" or "unmute".
        val drawableId = activity.resources.getIdentifier(
            drawableRes, "drawable", activity.packageName
        )
        pipView.muteButton.setImageResource(drawableId)

        val currentSecs = (pipView.player!!.currentPosition / 1000).toFloat()
        val uclid = videoAd.uclid

        val tracker = pipView.adTracker
        // Tracking runs on IO in the tracker's scope, so the callback below does not wait for it.
        tracker.coroutineScope.launch(Dispatchers.IO) {
            VideoActionReporter(tracker, uclid, cliUbid, actionType, currentSecs).report()
        }

        pipView.onMuteToggleClick?.invoke()
    }
}
