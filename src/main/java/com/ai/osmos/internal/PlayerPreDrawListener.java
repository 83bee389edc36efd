package com.ai.osmos.internal;

import android.view.View;
import android.view.ViewTreeObserver.OnPreDrawListener;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * Starts playback the first time the player view is visible on screen, then unregisters itself.
 */
public final class PlayerPreDrawListener implements OnPreDrawListener {
    public final PlayerView playerView;
    public final PlayerController owner;
    public final VideoAd style;
    public final String mediaUrl;

    public PlayerPreDrawListener(
        PlayerView playerView,
        PlayerController owner,
        VideoAd style,
        String mediaUrl
    ) {
        this.playerView = playerView;
        this.owner = owner;
        this.style = style;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public boolean onPreDraw() {
        // While the view is off screen, frames draw normally and the listener stays attached.
        if (ViewVisibilityKt.isViewVisibleOnScreen(this.playerView)) {
            ExoPlayer player = (ExoPlayer)this.owner.getPlayerByView().get(this.playerView);
            // With no player mapped to the view, the listener is still removed, so it never starts
            // playback.
            if (player != null) {
                PlayerController controller = this.owner;
                VideoAd videoAd = this.style;
                String url = this.mediaUrl;
                player.setPlayWhenReady(true);
                QuartileState quartileState = (QuartileState)controller.getQuartileState_map().get(player);
                controller.launchPlaybackCoroutine(videoAd, url, player, null);
            }

            ((View)this.playerView).getViewTreeObserver().removeOnPreDrawListener((OnPreDrawListener)this);
            // Keeps the owner's listener map in step with the removal from the observer.
            this.owner.getPreDrawListeners().remove(this.playerView);
        }

        return true;
    }
}
