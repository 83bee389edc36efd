package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AdTracker(
    val coroutineScope: CoroutineScope,
    config: AdsConfig,
    context: Context
) : TrackingHandler(context, config) {


    // Launches the click tracking on the IO dispatcher
    fun launchClickTracking(
        uclid: String,
        cliUbid: String,
        clickTrackingUrls: Array<TPElement>?
    ) {
        // Returns at once; the tracking runs on IO in coroutineScope and is cancelled along with it.
        coroutineScope.launch(Dispatchers.IO) {
            ClickTrackingTask(this@AdTracker, uclid, cliUbid, clickTrackingUrls)()
        }
    }

    /**
     * Sends the impression of a shown ad and calls its third-party impression trackers. Returns at
     * once, so pre-draw listeners can call it; the work runs on IO in coroutineScope.
     */
    fun trackImpression(
        uclid: String,
        cliUbid: String,
        position: Int = 0,
        elements: Array<TPElement>? = null
    ) {
        coroutineScope.launch(Dispatchers.IO) {
            ImpressionTrackingTask(this@AdTracker, uclid, cliUbid, position, elements)()
        }
    }

    /** Sends the click of an ad and calls its third-party click trackers, like [launchClickTracking]. */
    fun trackAdClick(
        uclid: String,
        cliUbid: String,
        elements: Array<TPElement>? = null
    ) {
        launchClickTracking(uclid, cliUbid, elements)
    }

    /** The same click path as [trackAdClick], under the argument names the carousel uses. */
    fun trackClick(
        uclid: String,
        cliUbid: String,
        clickTrackingUrls: Array<TPElement>?
    ) {
        launchClickTracking(uclid, cliUbid, clickTrackingUrls)
    }

    /** Sends the close action of a video ad. The player is gone by then, so the time is 0. */
    fun onAdClosed(uclid: String?, cliUbid: String?) {
        coroutineScope.launch(Dispatchers.IO) {
            trackVideoAction(uclid, cliUbid, VideoActionType.CLOSE, 0f)
        }
    }
}
