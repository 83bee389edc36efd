/*
 * Shows a video ad as a picture-in-picture view over an activity's decor view, using a new
 * ExoPlayer and an OMID ad session for each call to show. show builds the session, the player, the
 * PlayerView (through playerController) and the InAppPIPView, then sizes and positions the view,
 * wires the close, mute and fullscreen actions, registers friendly obstructions and a lifecycle
 * observer, and finally attaches the view. The omidSession, sessionStarted and sessionFinished
 * fields are shared by show, endOmidSession and cleanup so that each session is finished at most
 * once. cleanup tears things down in order: session, observer, player, then views. Failures are
 * wrapped in ApiErrorException and passed to errorCallback rather than thrown.
 */
package com.ai.osmos.internal

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.ai.osmos.ads.renderer.PIPPlayerLifecycleObserver
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import com.iab.omid.library.osmosai.adsession.CreativeType
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.PlayerState

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope

/**
 * Holds one PIP ad at a time: a second show call ends the current session and releases the current
 * player before building new ones.
 */
internal class PipAdPresenter(
    scope: CoroutineScope,
    val adTracker: AdTracker
) {
    /**
     * Built from the same scope and tracker as the presenter; it creates the PlayerView, finishes
     * OMID sessions and releases players when the view is closed.
     */
    val playerController = PlayerController(scope, adTracker)
    
    var pipView: InAppPIPView? = null
    var exoPlayer: ExoPlayer? = null
    private var lifecycleObserver: PIPPlayerLifecycleObserver? = null
    private var activity: Activity? = null
    /**
     * Starts true; nothing in this class changes it.
     */
    var muted = true
    /**
     * Read when show builds the view and the observer, so set it before calling show; while it is
     * null, reportError drops errors without a trace.
     */
    var errorCallback: ErrorCallback? = null

    // Video controls components
    var overlayContainer: FrameLayout? = null
    /**
     * Never assigned in this class; reading it before something assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fullscreenMuteButton: ImageButton

    /**
     * Assigned only in show, so reading it before the first show throws
     * UninitializedPropertyAccessException.
     */
    lateinit var playerView: PlayerView
    var renderedCallback: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)? = null

    /**
     * Reset on each show and set only after start() returns without error; friendly obstructions
     * are registered only while it is true.
     */
    private var sessionStarted = false
    /**
     * Guards endOmidSession so that a session is finished at most once; show resets it to false
     * for each new session.
     */
    var sessionFinished = false

    var omidSession: AdSessionWrapper? = null

    // Releases the OMID session, lifecycle observer, ExoPlayer and PIP views
    fun cleanup() {
        // Each risky step has its own try, so a failing step does not skip the rest. The outer
        // catch covers view removal and release; if it fires, the later steps are skipped and
        // their fields keep their references.
        try {
            // Finish OMID session if active
            if (omidSession != null && !sessionFinished) {
                // Ends the session while the player and views still exist.
                endOmidSession("Manual cleanup")
            }
            
            // Remove lifecycle observer
            val observerToRemove = lifecycleObserver
            if (observerToRemove != null) {
                // Drops the observer's hold on the error callback before the observer is removed.
                observerToRemove.errorCallback = null // Clear error callback reference
                val currentActivity = activity
                if (currentActivity is LifecycleOwner) {
                    try {
                        currentActivity.lifecycle.removeObserver(observerToRemove)
                    } catch (e: Exception) {
                        reportError("Error removing lifecycle observer: ${e.message}", e)
                    }
                }
            }
            // Both fields are cleared even when the activity is not a LifecycleOwner or the
            // removal failed.
            lifecycleObserver = null
            activity = null
            
            // Clean up ExoPlayer
            exoPlayer?.let { player ->
                try {
                    // Stops playback and detaches every surface before release; a released player
                    // cannot be reused, which is why exoPlayer is nulled afterwards.
                    player.stop()
                    player.clearVideoSurface()
                    player.setVideoSurfaceView(null)
                    player.setVideoTextureView(null)
                    player.release()
                } catch (e: Exception) {
                    reportError("Error releasing ExoPlayer: ${e.message}", e)
                }
            }
            exoPlayer = null

            // Clean up UI components
            pipView?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                // Called only after the view has been detached from its parent.
                view.release()
            }
            
            overlayContainer?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }
            
            pipView = null
            overlayContainer = null
        } catch (e: Exception) {
            reportError("Error during cleanup: ${e.message}", e)
        }
    }

    /**
     * Synchronized so that close, cleanup and a replacing show cannot finish the same session
     * twice. The sessionFinished check and its update happen under one lock, even though cleanup
     * checks the flag beforehand without the lock.
     */
    @Synchronized
    fun endOmidSession(reason: String) {
        try {
            omidSession?.let { session ->
                if (!sessionFinished) {
                    // Finishes the session first, then removes it from the shared cache, then
                    // marks it finished and drops the reference.
                    playerController.finishOmidSessionFor(session)
                    OmidSessionCache.instance.removeSession(omidSession)
                    sessionFinished = true
                    omidSession = null
                }
            }
        } catch (e: Exception) {
            // If anything above throws, the flag is still set, so later calls will not try again;
            // omidSession keeps its reference in that case.
            sessionFinished = true
            reportError("Error ending PIP OMID session for $reason: ${e.message}", e)
        }
    }

    fun show(
        activity: Activity,
        ad: VideoAd,
        cliUbid: String,
        width: Int,
        height: Int,
        coordinates: Coordinates?,
        adLabel: String?,
        adLabelGravity: Int?,
        onAdClick: ((Map<String, Any?>) -> Unit)?,
        onAdShown: ((Map<String, Any?>, String) -> Unit)?,
        onRendered: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?
    ) {
        // Kept so that later actions can report render events to the caller.
        this.renderedCallback = onRendered
        val appContext = activity.applicationContext
        val uclid = ad.uclid
        val elements = ad.elements
        val verificationScripts = elements.verificationScripts

        // Release any existing ExoPlayer before starting a new session
        exoPlayer?.let { existingPlayer ->
            try {
                // End the current OMID session before releasing the old player
                endOmidSession("Replacing existing player")
                // The old session is ended before its player is released, so its last events still
                // have a live player.
                existingPlayer.release()
                (pipView?.parent as? ViewGroup)?.removeView(pipView)
                (overlayContainer?.parent as? ViewGroup)?.removeView(overlayContainer)
            } catch (e: Exception) {
                reportError("Error releasing existing ExoPlayer: ${e.message}", e)
            }
        }

        // OMID session for in-app PIP
        val session = OmidSessionFactory.createSession(
            context = appContext,
            creativeType = CreativeType.VIDEO,
            uclid = uclid,
            verificationScripts = verificationScripts,
        )
        // A fresh session starts out neither started nor finished.
        omidSession = session
        sessionFinished = false
        sessionStarted = false
        
        // Built from the application context rather than the activity.
        val player = ExoPlayer.Builder(activity.applicationContext).build()
        this.exoPlayer = player

        // Enforce dimensions to be within screen size
        val displayMetrics = activity.resources.displayMetrics
        val maxWidth = displayMetrics.widthPixels
        val maxHeight = displayMetrics.heightPixels
        // Clamps each dimension to the screen. For example, a width of 1200 on a screen 1080
        // pixels wide gives a viewWidth of 1080.
        val viewWidth = minOf(width, maxWidth)
        val viewHeight = minOf(height, maxHeight)

        // Starts the session once. If start throws, the session is finished and sessionStarted
        // stays false, so the obstruction step below is skipped; omidSession still refers to that
        // session.
        try {
            session?.apply {
                mediaEventsEnabled = true
                if (!sessionStarted) {
                    start()
                    sessionStarted = true
                }
            } ?: run {
                reportError("Cannot start null AdSession")
            }
        } catch (e: Exception) {
            reportError("Failed to start AdSession: ${e.message}", e)
            session?.finish()
            sessionStarted = false
        }

        // The PlayerView shares its player and session with the PIP view.
        playerView = playerController.createActivityPlayer(
            context = activity,
            videoAd = ad,
            cliUbid = cliUbid,
            clickListener = onAdClick,
            exoPlayer = player,
            callback = onRendered,
            adSessionWrapper = session
        )
        
        pipView = InAppPIPView(
            context = activity,
            cliUbid = cliUbid,
            adTracker = adTracker,
            height = viewHeight,
            width = viewWidth,
            isFullscreen = false,
            imageAd = null,
            videoAd = ad,
            player = player,
            startPosition = coordinates,
            adLabelText = adLabel,
            adLabelAlignment = adLabelGravity,
            onAdClicked = onAdClick,
            errorCallback = errorCallback,
            adSessionWrapper = session
        )

        // Set position within the layout params if provided
        val layoutParams = FrameLayout.LayoutParams(viewWidth, viewHeight)
        // When coordinates is null, no gravity is set here and only the margins below apply.
        if (coordinates != null) {
            // A non-zero coordinate places the view; only (0, 0) falls back to bottom-right.
            // With TOP|START gravity, x and y are pixel offsets from the top-left
            // of the decor view.
            if (coordinates.x != 0 || coordinates.y != 0) {
                layoutParams.gravity = Gravity.TOP or Gravity.START
                pipView!!.x = coordinates.x.toFloat()
                pipView!!.y = coordinates.y.toFloat()
            } else {
                // Default to Bottom Right when both coordinates are 0
                layoutParams.gravity = Gravity.BOTTOM or Gravity.END
            }
        }
        // Margins apply only on an axis narrower than the screen. For example, viewWidth 600 with
        // maxWidth 1080 gives 50 on the left and right, while a viewHeight equal to maxHeight
        // gives 0. The second value goes to both the top and the bottom.
        val margin = if (viewWidth < maxWidth) 50 else 0
        val marginBottom = if (viewHeight < maxHeight) 50 else 0
        layoutParams.setMargins(margin, marginBottom, margin, marginBottom)
        // Placed at its coordinates, the view takes no margin, so the offsets hold from the top-left.
        if (layoutParams.gravity == (Gravity.TOP or Gravity.START)) layoutParams.setMargins(0, 0, 0, 0)
        // Each later pipView!! relies on this assignment earlier in the same call.
        pipView!!.layoutParams = layoutParams

        // Set up video view
        pipView!!.setVideoView(playerView)

        // Set up close click listener
        pipView!!.onCloseClick = {
            endOmidSession("PIP closed")
            playerController.releaseAllPlayers()
            (pipView!!.parent as? ViewGroup)?.removeView(pipView)
            adTracker.onAdClosed(ad.uclid, ad.cliUbid)
        }

        // Set up mute toggle click listener: the mute button has already set the volume, so this
        // only keeps the mute flag and reports the change to OMID and the action listener
        pipView!!.onMuteToggleClick = PipViewMuteToggleAction(this, ad)

        // Set up fullscreen click listener
        pipView!!.onFullscreenClick = EnterFullscreenAction(this, ad, activity, cliUbid, player)

        // Set background color
        pipView!!.setBackgroundColor(Color.BLACK)

        // Registers the PIP view, not the PlayerView, as the session's ad view.
        omidSession?.registerAdView(pipView!!)

        // Register OMID friendly obstructions for close, mute and fullscreen buttons
        try {
            omidSession?.apply {
                // Skipped when start failed, because obstructions are added only to a running
                // session.
                if (sessionStarted) {
                    addFriendlyObstruction(
                        pipView!!.closeButton,
                        FriendlyObstructionPurpose.VIDEO_CONTROLS,
                        "PIP Close button"
                    )
                    addFriendlyObstruction(
                        pipView!!.muteButton,
                        FriendlyObstructionPurpose.VIDEO_CONTROLS,
                        "PIP Mute button"
                    )
                    addFriendlyObstruction(
                        pipView!!.fullscreenButton,
                        FriendlyObstructionPurpose.VIDEO_CONTROLS,
                        "PIP Fullscreen button"
                    )
                }
            }
        } catch (e: Exception) {
            reportError("Failed to register PIP friendly obstructions: ${e.message}", e)
        }

        // Set up lifecycle observer if activity is a LifecycleOwner
        if (activity is LifecycleOwner) {
            // Clean up any existing observer first
            lifecycleObserver?.let { existingObserver ->
                this.activity?.let { existingActivity ->
                    if (existingActivity is LifecycleOwner) {
                        existingActivity.lifecycle.removeObserver(existingObserver)
                    }
                }
            }
            
            // Use WeakReference to prevent activity retention
            val activityRef = WeakReference(activity)
            // The observer shares this player, and AppDestroyedCallback(this) is its hook for
            // calling back into the presenter.
            val observer = PIPPlayerLifecycleObserver(
                player = player, 
                errorCallback = errorCallback,
                cleanup = AppDestroyedCallback(this)
            )
            activityRef.get()?.let { act ->
                act.lifecycle.addObserver(observer)
            }
            // Keep references only while the activity is still reachable
            activityRef.get()?.let {
                // Stored so that cleanup, or the next show, can remove this observer; the next
                // show removes the previous observer before adding its own.
                this.activity = activity
                this.lifecycleObserver = observer
            }
        }

        // The decor view is the parent, so the PIP view floats above the activity's content; close
        // and cleanup remove it from whatever parent it has.
        val rootView = activity.window.decorView as ViewGroup
        rootView.addView(pipView)

        // Called last, after the view is attached, with the mapped ad and cliUbid as a string.
        onAdShown?.invoke(AdMappers.adItemToMap(ad), ad.cliUbid.toString())
    }

    /**
     * Wraps every error under the code ERROR_UNKNOWN and forwards the code, message and exception;
     * nothing happens while errorCallback is null.
     */
    fun reportError(message: String, throwable: Throwable? = null) {
        val errorResult = ApiErrorException(
            "ERROR_UNKNOWN", message, throwable
        )
        errorCallback?.onError(errorResult.errorCode, errorResult.errorMessage, errorResult)
    }

    companion object{
        /**
         * Reports a player state to an unfinished session, then re-registers the given container
         * as the ad view and clears all friendly obstructions when checkSession allows it.
         */
        fun finishSession(
            container: ViewGroup,
            omidSession: AdSessionWrapper?,
            playerState: PlayerState
        ) {
            omidSession?.apply {
                // return@apply leaves only the apply block, so the registration and obstruction
                // removal below still run for a finished session.
                if (omidSession.finished) return@apply
                try {
                    mediaEvents?.playerStateChange(playerState)
                } catch (e: IllegalStateException) {
                    // No error callback is reachable here, so the error is only built
                    ApiErrorException("ERROR_UNKNOWN", "playerStateChange failed - session may be finished: ${e.message}", e)
                    // Marks the session finished so that later calls skip the state report.
                    omidSession.finished = true
                }
            }

            omidSession?.registerAdView(container)

            // checkSession gates the removal; a failure is only built into an exception and goes
            // nowhere.
            if (omidSession != null && omidSession.checkSession("removeAllFriendlyObstructions")) {
                try {
                    omidSession.adSession?.removeAllFriendlyObstructions()
                } catch (e: Exception) {
                    ApiErrorException("ERROR_UNKNOWN", "removeAllFriendlyObstructions failed: ${e.message}", e)
                }
            }
        }
    }

}
