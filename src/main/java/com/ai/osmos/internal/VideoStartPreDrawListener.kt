/*
 * Starts a video ad once its view is on screen. It reports the mapped ad through the callback,
 * sends loaded and impression signals to the session and the tracker, and starts playback. It then
 * removes itself.
 */
package com.ai.osmos.internal

import android.view.ViewTreeObserver
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class VideoStartPreDrawListener(
    private val playerView: PlayerView,
    private val callback: ((Map<String, Any?>, String) -> Unit)?,
    private val adData: VideoAd,
    private val adController: PlayerController,
    private val cliUbid: String,
    private val adSessionWrapper: AdSessionWrapper?,
    private val player: ExoPlayer
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (playerView.isViewVisibleOnScreen()) {
            callback?.invoke(AdMappers.adItemToMap(adData), adData.cliUbid.toString())
            adSessionWrapper?.sendLoaded(true)
            adSessionWrapper?.sendImpression()
            adController.adTracker.trackImpression(
                adData.uclid,
                cliUbid,
                elements = adData.elements.thirdPartyImpressionTrackers
            )
            player.playWhenReady = true

            adController.launchPlaybackCoroutine(adData, cliUbid, player, adSessionWrapper)
            // Removed from both the view tree and the controller's preDrawListeners, so it fires
            // only once.
            playerView.viewTreeObserver.removeOnPreDrawListener(this)
            adController.preDrawListeners.remove(playerView)
        }
        // Returning true never cancels the draw.
        return true
    }
}
