/*
 * Waits on pre-draw passes until the PlayerView is visible on screen. It then starts the player
 * that the owning PlayerController has mapped to that view and launches that controller's playback
 * coroutine for the video ad and cliUbid.
 */
package com.ai.osmos.internal;

import android.view.ViewTreeObserver.OnPreDrawListener;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public final class PlayerPreDrawListener implements OnPreDrawListener {
    public final PlayerView playerView;
    public final PlayerController owner;
    public final VideoAd videoAd;
    public final String cliUbid;

    public PlayerPreDrawListener(
        PlayerView playerView,
        PlayerController owner,
        VideoAd videoAd,
        String cliUbid
    ) {
        this.playerView = playerView;
        this.owner = owner;
        this.videoAd = videoAd;
        this.cliUbid = cliUbid;
    }

    @Override
    public boolean onPreDraw() {
        // While the view is off screen, the listener stays registered and checks again on the next
        // frame.
        if (ViewVisibilityKt.isViewVisibleOnScreen(this.playerView)) {
            ExoPlayer player = this.owner.getPlayerByView().get(this.playerView);
            if (player != null) {
                player.setPlayWhenReady(true);
                this.owner.launchPlaybackCoroutine(this.videoAd, this.cliUbid, player, null);
            }

            // The listener is removed from both the tree observer and the controller's map even
            // when no player was found, so playback starts at most once per registration.
            this.playerView.getViewTreeObserver().removeOnPreDrawListener(this);
            this.owner.getPreDrawListeners().remove(this.playerView);
        }

        // Always returns true, so the current frame is drawn either way.
        return true;
    }
}
