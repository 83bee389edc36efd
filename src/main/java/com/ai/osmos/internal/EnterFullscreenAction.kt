/*
 * Moves a video ad from its picture-in-picture presentation into a black overlay that fills the
 * window, when run as a no-argument callback. It reports a fullscreen event and moves the host's
 * player view into a new overlay container stored on the host. It then hides the PiP view and
 * builds mute, close and exit-fullscreen buttons whose actions share the same host, player and
 * session. Finally it registers those buttons as friendly obstructions and attaches the overlay to
 * the window.
 */
package com.ai.osmos.internal

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.events.VideoActionType
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.PlayerState

internal class EnterFullscreenAction(
    private val host: PipAdPresenter,
    private val videoAd: VideoAd,
    private val activity: Activity,
    private val cliUbid: String,
    private val player: ExoPlayer
) : () -> Unit {
    override fun invoke() {
        val currentPos = host.exoPlayer?.currentPosition ?: 0L
        // Integer division keeps whole seconds before conversion, e.g. 2500 ms gives 2 and then
        // 2.0f; with no player on the host the position is 0.
        val positionSec = (currentPos / 1000).toFloat()

        host.renderedCallback?.invoke(AdMappers.adItemToMap(videoAd), VideoActionType.FULLSCREEN, positionSec, null)
        val session = host.omidSession

        // Match-parent on both axes so the overlay fills the window once it is added to the decor
        // view, with black showing wherever the video does not cover it.
        host.overlayContainer = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(android.graphics.Color.BLACK)
        }

        (host.playerView.parent as? ViewGroup)?.removeView(host.playerView)
        // A view can have only one parent, so it is detached first; the new params are FrameLayout
        // ones to match the overlay it joins.
        host.playerView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        host.overlayContainer?.addView(host.playerView)

        host.pipView?.visibility = View.GONE
        // A failure here is only reported, and the buttons and overlay are still built.
        try {
            PipAdPresenter.finishSession(
                host.overlayContainer!!,
                session,
                PlayerState.FULLSCREEN
            )
        } catch (tr: Exception) {
            host.reportError("failed to register fullscreen view", tr)
        }

        // 36 dp converted to pixels for this screen's density, shared by all three buttons.
        val iconSize = PlayerViewHelper.dpToPx(activity, 36)

        var audioIconRes = "unmute"
        // When `host.muted` is true the "mute" drawable is shown, otherwise "unmute".
        if (host.muted) audioIconRes = "mute"
        // The drawable is looked up by name in the app's resources, and getIdentifier returns 0
        // when no such drawable exists.
        val audioIconResId = activity.resources.getIdentifier(audioIconRes, "drawable", activity.packageName)
        // Unlike the other two buttons, this one is kept on the host, so the icon update below and
        // the host-aware toggle action can reach it.
        host.fullscreenMuteButton = PlayerViewHelper.createIconButton(activity, audioIconResId,
            iconSize, Gravity.BOTTOM or Gravity.RIGHT,
            0, PlayerViewHelper.dpToPx(activity, 10), PlayerViewHelper.dpToPx(activity, 40),
            onClick = FullscreenMuteToggleAction(host,
                player, activity, session, videoAd, cliUbid
            )
        )

        val closeIconResId = android.R.drawable.ic_menu_close_clear_cancel
        // The close and exit-fullscreen buttons share the top-end corner and differ in bottom
        // margin, 10 dp versus 50 dp, and in the action they run.
        val closeBtnFullscreen = PlayerViewHelper.createIconButton(
            activity,
            closeIconResId,
            iconSize,
            Gravity.TOP or Gravity.END,
            marginEnd = PlayerViewHelper.dpToPx(activity, 30),
            marginBottom = PlayerViewHelper.dpToPx(activity, 10),
            onClick = MinimizeVideoAction(host, player, videoAd)
        )

        val minimizeIconResId = activity.resources.getIdentifier("exit_fullscreen", "drawable", activity.packageName)
        val exitFullscreenBtn = PlayerViewHelper.createIconButton(
            activity,
            minimizeIconResId,
            iconSize,
            Gravity.TOP or Gravity.END,
            marginEnd = PlayerViewHelper.dpToPx(activity, 30),
            marginBottom = PlayerViewHelper.dpToPx(activity, 50),
            onClick = MinimizeWithMuteAction(host, player, videoAd, session)
        )

        // Icon and volume are both set from the same flag so they always agree. Volume 0 when
        // muted, 1 otherwise.
        val isMuted = host.muted
        if (player != null) {
            host.fullscreenMuteButton.apply {
                val newIconRes = if (isMuted) "mute" else "unmute"
                val resId = context.resources.getIdentifier(newIconRes, "drawable", context.packageName)
                setImageResource(resId)
            }
            try {
                // A released player throws IllegalStateException here; it is reported, so the
                // overlay is still shown.
                player.volume = if (isMuted) 0f else 1f
            } catch (e: IllegalStateException) {
                host.reportError("Cannot update mute state on released player: ${e.message}", e)
            }
        }
        // Added after the player view, so the buttons draw above the video.
        host.overlayContainer?.addView(closeBtnFullscreen)
        host.overlayContainer?.addView(host.fullscreenMuteButton)
       host.overlayContainer?.addView(exitFullscreenBtn)

        try {
            // Nothing is registered without a session, and a registration error is reported rather
            // than stopping the overlay from appearing.
            if (session != null) {
                with(session) {
                    addFriendlyObstruction(
                        host.fullscreenMuteButton,
                        FriendlyObstructionPurpose.VIDEO_CONTROLS,
                        "Mute and UnMute button"
                    )
                    addFriendlyObstruction(
                        closeBtnFullscreen,
                        FriendlyObstructionPurpose.VIDEO_CONTROLS,
                        "Close button"
                    )
                    addFriendlyObstruction(
                        exitFullscreenBtn,
                        FriendlyObstructionPurpose.VIDEO_CONTROLS,
                        "Minimize Fullscreen button"
                    )
                }
            }

        } catch (exception: Exception) {
            host.reportError("Failed to register fullscreen friendly obstructions: " + exception.message.toString(), exception)
        }

        // Attached last, to the decor view, so it covers the activity's content; until this line
        // the overlay is not on screen.
        val rootLayout = activity.window.decorView as ViewGroup
        rootLayout.addView(host.overlayContainer)
    }
}
