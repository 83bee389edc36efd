/*
 * One-shot pre-draw listener. On the first frame where the player view is visible, it tracks the
 * impression, starts playback and launches the controller's playback coroutine. It then
 * unregisters itself from both the view tree and the controller's map.
 */
package com.ai.osmos.internal

import android.view.ViewTreeObserver
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class VideoAutoplayPreDrawListener(
    private val playerView: PlayerView,
    private val adController: PlayerController,
    private val adData: VideoAd,
    private val cliUbid: String,
    private val autoplayEnabled: Boolean,
    private val adSessionWrapper: AdSessionWrapper?,
    private val player: ExoPlayer
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Frames where the view is not visible leave the listener registered, so it checks again
        // on every later pre-draw.
        if (playerView.isViewVisibleOnScreen()) {
            // Send impression event and play video
            adController.adTracker.trackImpression(
                adData.uclid,
                cliUbid,
                elements = adData.elements.thirdPartyImpressionTrackers
            )
            // Load and impression signals reach the session wrapper only when autoplayEnabled is false.
            if (!autoplayEnabled) {
                adSessionWrapper?.sendLoaded(true)
                adSessionWrapper?.sendImpression()
            }

            player.playWhenReady = true

            adController.launchPlaybackCoroutine(adData, cliUbid, player, adSessionWrapper)

            // One-shot: stop listening once handled
            playerView.viewTreeObserver.removeOnPreDrawListener(this)
            adController.preDrawListeners.remove(playerView)
        }
        // Always returns true, so the frame is drawn whether or not the ad was handled.
        return true
    }
}
