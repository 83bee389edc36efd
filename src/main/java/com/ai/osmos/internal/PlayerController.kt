/*
 * Builds Android video ad players and tears them down again. Each factory method creates or reuses
 * an ExoPlayer, builds a PlayerView, a mute button and a FrameLayout container, launches a
 * loadVideo coroutine, and stores its scroll, pre-draw, attach and player listeners in maps keyed
 * by view or player so they can be removed later. Per-player state (mute, last visibility, resume
 * flags, OMID session, quartile state, polling job, callbacks) lives in concurrent maps keyed by
 * the ExoPlayer instance, with stateLock guarding the mute and visibility maps and viewLock
 * guarding view-keyed teardown. Scroll callbacks drive updatePlaybackForVisibility, which pauses
 * and resumes playback and sends OMID pause and resume events, while mute taps go through
 * toggleMute. Teardown works per view (releasePlayer), per player (releaseExoPlayer,
 * cleanupPlayerState, finishPlayer) or for everything (releaseAll, releaseAllPlayers,
 * safeRelease).
 */
package com.ai.osmos.internal

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.InteractionType
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns all ExoPlayer / PlayerView / View lifecycle objects:
 *   - Player to View mappings (playerByView) and video-load coroutine jobs
 *   - All listener collections (scroll, preDraw, player, attach) + removal helpers
 *   - Created ExoPlayers (activePlayers)
 *   - View construction helpers (layouts, mute buttons)
 *   - Coroutine scope for the load jobs
 */
internal class PlayerController(
    val scope: CoroutineScope,
    val adTracker: AdTracker
) {
    /**
     * The ids live in the companion, so one lookup serves every controller in the process.
     */
    companion object {
        // Cached drawable ids of the mute / unmute icons
        @JvmField var cachedMuteIconRes: Int? = null
        @JvmField var cachedUnmuteIconRes: Int? = null

        /**
         * When no drawable named mute exists, getIdentifier returns 0, and that 0 is cached as
         * well, so the lookup is never retried and later calls set resource 0.
         */
        private fun getMuteIconResId(context: Context): Int =
            cachedMuteIconRes ?: context.resources
                .getIdentifier("mute", "drawable", context.packageName)
                .also { cachedMuteIconRes = it }

        /**
         * Same rule as getMuteIconResId, for the drawable named unmute.
         */
        private fun getUnmuteIconResId(context: Context): Int =
            cachedUnmuteIconRes ?: context.resources
                .getIdentifier("unmute", "drawable", context.packageName)
                .also { cachedUnmuteIconRes = it }
    }

    /**
     * reportError sends every problem here, and null drops the reports silently. releaseAll and
     * the safeRelease fallback set it back to null, so errors raised after a full release are not
     * delivered.
     */
    var errorCallback: ErrorCallback? = null

    /**
     * loadVideoPlayer binds a view to its player here. releasePlayer, cleanupPlayerState and
     * playOnlyView find players through this map, so a view missing from it is neither paused by
     * playOnlyView nor released by releasePlayer.
     */
    val playerByView = ConcurrentHashMap<PlayerView, ExoPlayer>()
    /**
     * Holds the loadVideo coroutine launched for each view. releasePlayer, cleanupPlayerState and
     * releaseAllPlayers cancel it so loading stops once the view is gone.
     */
    val loadJobByView = ConcurrentHashMap<PlayerView, Job>()
    /**
     * These listener maps keep the exact instance that was registered, because ViewTreeObserver
     * and View can only remove a listener given that same object. addScrollListener replaces any
     * earlier entry for the view.
     */
    val scrollListeners = ConcurrentHashMap<PlayerView, ViewTreeObserver.OnScrollChangedListener>()
    val preDrawListeners = ConcurrentHashMap<PlayerView, ViewTreeObserver.OnPreDrawListener>()
    val attachListeners = ConcurrentHashMap<PlayerView, View.OnAttachStateChangeListener>()
    /**
     * Holds at most one listener per player. loadVideoPlayer swaps it when a cached player is
     * reused with a new mute button.
     */
    val playerListeners = ConcurrentHashMap<ExoPlayer, Player.Listener>()
    // activePlayers holds every ExoPlayer we create so we can shut them down at once.
    val activePlayers: MutableSet<ExoPlayer> = Collections.newSetFromMap(ConcurrentHashMap<ExoPlayer, Boolean>())

    /**
     * true means volume 0. Every factory seeds true, so each new player starts muted, and
     * toggleMute flips the value.
     */
    val mutedByPlayer = ConcurrentHashMap<ExoPlayer, Boolean>()
    val visibleByPlayer = ConcurrentHashMap<ExoPlayer, Boolean>()

    // Indicates that when the view next becomes visible the player should be resumed
    val resumeOnVisible = ConcurrentHashMap<ExoPlayer, Boolean>()

    // When true the resume should also fire an OMID RESUMED event
    val pendingResumeEvent = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * When an observer is removed from this map, the release paths set its adTracker to null so it
     * can no longer report through the tracker.
     */
    val lifecycleObserverByPlayer = ConcurrentHashMap<ExoPlayer, VideoPlayerLifecycleObserver>()
    /**
     * Maps a player to its OMID session. finishOmidSessionFor searches the values to find the
     * player for a session, and finishPlayerSession uses the entry to send SKIPPED.
     */
    val sessionByPlayer = ConcurrentHashMap<ExoPlayer, AdSessionWrapper>()
    /**
     * Set only by safeRelease, through compareAndSet. Once it is true, releasePlayer returns at
     * once.
     */
    val released = AtomicBoolean(false)
    /**
     * Holds the progress polling job started by launchPlaybackCoroutine. The writes and some
     * removals synchronize on the map object itself rather than on stateLock.
     */
    val jobByPlayer = ConcurrentHashMap<ExoPlayer, Job>()
    /**
     * completeFired on the stored state decides whether finishing a session first sends SKIPPED.
     */
    val quartileStateByPlayer = ConcurrentHashMap<ExoPlayer, QuartileState>()
    /**
     * Holds the callback passed to createVideoLayout. It is stored and cleared here and forwarded
     * to the pre-draw listener separately.
     */
    val playerCallbacks = ConcurrentHashMap<ExoPlayer, (Map<String, Any?>, String) -> Unit>()
    /**
     * Holds the progress callbacks, which receive the ad map, an action, a position in seconds and
     * an Int that toggleMute passes as null.
     */
    val progressCallbacks =
        ConcurrentHashMap<ExoPlayer, (Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit>()
    /**
     * stateLock guards the mute, visibility and resume maps, and viewLock guards view-keyed
     * teardown. releasePlayer takes viewLock and then stateLock inside it, so any new nested use
     * should keep that order.
     */
    val stateLock = Any()
    val viewLock = Any()

    /**
     * Wraps the code and message in an ApiErrorException and hands its errorCode, errorMessage and
     * the exception itself to errorCallback. With no callback set, nothing happens.
     */
    fun reportError(customMessage: String, error: ErrorCode, e: Exception?) {
        val apiError = ApiErrorException(error.code, customMessage, e)
        errorCallback?.onError(apiError.errorCode, apiError.errorMessage, apiError)
    }

    /**
     * Called from the scroll listener on every scroll change. The view must pass both
     * isViewVisibleOnScreen and a vertical overlap test with the display before playback may go
     * on, and any state change happens under stateLock.
     */
    fun updatePlaybackForVisibility(
        playerView: PlayerView,
        player: ExoPlayer,
        session: AdSessionWrapper?
    ) {
        synchronized(stateLock) {
            val visible = playerView.isViewVisibleOnScreen()

            // getLocationOnScreen writes the top-left corner in screen pixels. With a 2000 px
            // screen, a view at top 1950 with height 300 counts as on screen (1950 < 2000 and 2250
            // > 0), while one at top -400 with height 300 has bottom -100 and is off screen.
            val viewLocation = IntArray(2)
            playerView.getLocationOnScreen(viewLocation)
            // Resources.getSystem gives the metrics of the whole display, not of this window. A
            // view partly hidden by system bars can therefore still count as on screen.
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels
            val viewTop = viewLocation[1]
            val viewBottom = viewTop + playerView.height
            val visibleOnScreen = viewTop < screenHeight && viewBottom > 0

            val shouldPlay = visible && visibleOnScreen
            // visibleByPlayer works as the last handled visibility: true once the view was
            // handled as on screen, false once handled as off screen. Only a change of state does
            // any work, so repeated scroll callbacks in the same state do nothing.
            val wasVisible = visibleByPlayer[player] ?: false
            // resumeOnVisible is set when this method paused a playing player, or when the player
            // wanted to play but was not playing as the view came into view.
            val shouldResume = resumeOnVisible[player] ?: false

            // Work happens only on the change from off screen to on screen, and visibleByPlayer
            // records it first, so a failure below does not cause a retry on the next scroll.
            if (shouldPlay && !wasVisible) {
                visibleByPlayer[player] = true
                val pendingEvent = pendingResumeEvent[player] ?: false
                // Restores the volume from the stored mute state before playing, because the
                // stored state and not the current volume is what counts. OMID RESUMED is sent
                // only if this method had sent a pause.
                if (shouldResume) {
                    val isMuted = mutedByPlayer[player] ?: false
                    try {
                        player.volume = if (isMuted) 0f else 1f
                        if (pendingEvent) {
                            session?.resumePlayer()
                            // Clearing the flag means a later return to view sends RESUMED again
                            // only after a new pause has set it.
                            pendingResumeEvent[player] = false
                        }
                        player.play()
                    } catch (e: IllegalStateException) {
                        reportError("Cannot control released player on visible: ${e.message}", ErrorCode.UNKNOWN, e)
                        // An IllegalStateException here means the player can no longer be
                        // controlled. finishPlayer then sends SKIPPED if playback did not
                        // complete, finishes the session and drops the player's state.
                        finishPlayer(player, session)
                    }
                } else if (player.playWhenReady && !player.isPlaying) {
                    // This branch covers a player that wants to play but is not playing. It only
                    // sets the volume and sets resumeOnVisible, without calling play, so play is
                    // called only on a later return to view.
                    val isMuted = mutedByPlayer[player] ?: false
                    try {
                        player.volume = if (isMuted) 0f else 1f
                        resumeOnVisible[player] = true
                    } catch (e: IllegalStateException) {
                        reportError("Cannot set volume on released player: ${e.message}", ErrorCode.UNKNOWN, e)
                        finishPlayer(player, session)
                    }
                }
            } else if (!shouldPlay && wasVisible) {
                // Going off screen pauses only a player that is playing. The OMID pause is sent
                // before player.pause(), and both flags are set so the next return to view calls
                // play and sends RESUMED.
                visibleByPlayer[player] = false
                if (player.isPlaying) {
                    try {
                        session?.pausePlayer()
                        player.pause()
                        resumeOnVisible[player] = true
                        pendingResumeEvent[player] = true
                    } catch (e: IllegalStateException) {
                        reportError("Cannot pause released player: ${e.message}", ErrorCode.UNKNOWN, e)
                        finishPlayer(player, session)
                    }
                }
            }
        }
    }

    /**
     * The five tap handlers below all go through toggleMute. Only onMuteButtonClicked passes the
     * OMID session, so it is the only one that makes toggleMute send an OMID volume change.
     */
    fun onMuteButtonTapped(muteButton: ImageButton, videoAd: VideoAd, cliUbid: String, player: ExoPlayer) {
        toggleMute(muteButton, videoAd, cliUbid, player, null)
    }

    fun onMuteButtonClicked(muteButton: ImageButton, videoAd: VideoAd, cliUbid: String, player: ExoPlayer, session: AdSessionWrapper?) {
        toggleMute(muteButton, videoAd, cliUbid, player, session)
    }

    fun onUnmuteButtonTapped(muteButton: ImageButton, videoAd: VideoAd, cliUbid: String, player: ExoPlayer) {
        toggleMute(muteButton, videoAd, cliUbid, player, null)
    }

    fun onMuteToggleTapped(muteButton: ImageButton, videoAd: VideoAd, cliUbid: String, player: ExoPlayer) {
        toggleMute(muteButton, videoAd, cliUbid, player, null)
    }

    fun onControlButtonTapped(muteButton: ImageButton, videoAd: VideoAd, cliUbid: String, player: ExoPlayer) {
        toggleMute(muteButton, videoAd, cliUbid, player, null)
    }

    /**
     * Registers the button as a VIDEO_CONTROLS friendly obstruction, so OMID viewability does not
     * count it as covering the ad. A null session makes this a no-op.
     */
    fun addMuteButtonObstruction(adSessionWrapper: AdSessionWrapper?, muteButton: ImageButton) {
        adSessionWrapper?.addFriendlyObstruction(muteButton, FriendlyObstructionPurpose.VIDEO_CONTROLS, "Mute and UnMute button")
    }

    /**
     * A click does three things in this order: it starts click tracking with the ad's third-party
     * trackers, passes the ad as a map to the client listener, and sends an OMID CLICK interaction
     * when a session exists.
     */
    fun onPlayerClickThrough(
        videoAd: VideoAd,
        cliUbid: String,
        clickListener: ((Map<String, Any?>) -> Unit)?,
        session: AdSessionWrapper?
    ) {
        adTracker.launchClickTracking(videoAd.uclid, cliUbid, videoAd.elements.thirdPartyClickTrackers)
        clickListener?.invoke(AdMappers.adItemToMap(videoAd))
        session?.sendUserInteraction(InteractionType.CLICK)
    }

    fun launchPlaybackCoroutine(
        videoAd: VideoAd,
        cliUbid: String,
        player: ExoPlayer,
        session: AdSessionWrapper?
    ) {
        // getOrPut keeps an existing QuartileState, so starting again for the same player keeps
        // its completeFired flag.
        quartileStateByPlayer.getOrPut(player) { QuartileState() }
        // The poller runs on the Main dispatcher, inside this controller's scope.
        val job = scope.launch(Dispatchers.Main) {
            VideoProgressPoller(player, this@PlayerController, session, videoAd, cliUbid).run()
        }
        // The lock is the map object itself, the same one finishPlayerSession and
        // cleanupPlayerState take, so storing the job does not interleave with those removals.
        synchronized(jobByPlayer) {
            jobByPlayer[player] = job
        }
    }

    /**
     * Ends tracking for one player. It sends OMID SKIPPED unless a QuartileState exists with
     * completeFired set, cancels the polling job and removes the session from the map. finish is
     * not called on the session here.
     */
    fun finishPlayerSession(exoPlayer: ExoPlayer, cliUbid: String) {
        try {
            val adSessionWrapper = sessionByPlayer[exoPlayer]
            val quartileState = quartileStateByPlayer[exoPlayer]

            // A missing quartile state counts as incomplete, so a player that never started
            // polling still sends SKIPPED.
            if (quartileState == null || !quartileState.completeFired) {
                if (adSessionWrapper != null) {
                    try {
                        adSessionWrapper.sendSkipped()
                    } catch (e: Exception) {
                        reportError("Failed to fire OMID skip event on session end: ${e.message}", ErrorCode.UNKNOWN, e)
                    }
                }
            }

            // Cancel job and cleanup
            synchronized(jobByPlayer) {
                val job = jobByPlayer.remove(exoPlayer)
                if (job != null) {
                    job.cancel()
                }
            }
            sessionByPlayer.remove(exoPlayer)
        } catch (e: Exception) {
            reportError("Error updating VideoLoader state for $cliUbid: ${e.message}", ErrorCode.UNKNOWN, e)
        }
    }

    /**
     * Converts milliseconds to whole seconds by integer division before the float conversion.
     * 12999 ms and 60500 ms become 12.0 and 60.0.
     */
    fun reportVideoProgress(uclid: String, cliUbid: String, currentProgress: Long, totalDuration: Long) {
        // Whole seconds, converted to float
        val progress = (currentProgress / 1000).toFloat()
        // The result stays in whole seconds, so anything under 1000 ms reports as 0.0.
        val duration = (totalDuration / 1000).toFloat()
        // The report runs in the tracker's scope, not in this controller's scope.
        adTracker.coroutineScope.launch(Dispatchers.IO) {
            sendVideoProgress(adTracker, uclid, cliUbid, progress, duration)
        }
    }

    /**
     * The view fills its parent, centred. resizeMode decides how the video fits inside it.
     */
    fun createPlayerView(context: Context, resizeMode: Int): PlayerView {
        val playerView = PlayerView(context)
        playerView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        playerView.resizeMode = resizeMode
        // The built-in playback controls are turned off, so the mute button is the only control
        // the user sees.
        playerView.useController = false
        return playerView
    }

    /**
     * Puts the player view and the mute button in a FrameLayout of the given size. width and
     * height go straight into the layout params, so they must already be pixels or MATCH_PARENT.
     */
    fun createContainerLayout(
        context: Context,
        width: Int,
        height: Int,
        playerView: PlayerView,
        muteButton: ImageButton,
        registerView: Boolean,
        session: AdSessionWrapper?
    ): FrameLayout {
        return FrameLayout(context).apply {
            // Callers pass widthPx and heightPx in that order.
            layoutParams = ViewGroup.LayoutParams(width, height)
            // The player view fills the container, centred, and is added before the button so the
            // button draws on top.
            val playerViewParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER }
            addView(playerView, playerViewParams)
            // registerView is inverted here: the player view is registered with the session only
            // when the flag is false.
            if (!registerView && session != null) {
                session.registerAdView(playerView)
            }
            // 90 by 90 and the 26 bottom margin are raw pixels, not dp, so the button's size on
            // screen changes with density. Its params are the ones createContainerLayout sets,
            // replacing any layout params the caller gave the button.
            val buttonParams = FrameLayout.LayoutParams(90, 90).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                bottomMargin = 26
            }
            addView(muteButton, buttonParams)
            // post queues the obstruction registration on the container's message queue, so it
            // runs after this method has returned the container.
            post { addMuteButtonObstruction(session, muteButton) }
        }
    }

    /**
     * Releases the player bound to one view. It first stops whatever player the view holds, then,
     * under viewLock, cancels the view's load job, removes its three listener kinds, unbinds the
     * mapped ExoPlayer and releases it. It does nothing once safeRelease has run or when the view
     * is null.
     */
    fun releasePlayer(playerView: PlayerView?) {
        if (released.get() || playerView == null) return
        try {
            // This is the player set on the view itself, which may be present even when the view
            // has no entry in playerByView.
            val player = playerView.player
            if (player != null) {
                player.playWhenReady = false
                player.stop()
                player.clearVideoSurface()
            }
        } catch (e: IllegalStateException) {
            // ignore - view was released or backing handler died
        }
        synchronized(viewLock) {
            try {
                loadJobByView.remove(playerView)?.cancel()
                removeScrollListener(playerView)
                removePreDrawListener(playerView)
                removeAttachListener(playerView)
                // Removing the map entry first means a second call for the same view finds nothing
                // and skips the release.
                val exoPlayer = playerByView.remove(playerView)
                // The player is detached from the view before any release, so the view no longer
                // holds it.
                playerView.player = null
                if (exoPlayer != null) {
                    // releaseExoPlayer stops and releases the player and, through
                    // cleanupPlayerState, clears all of its map entries, including the view entry
                    // already removed above.
                    synchronized(stateLock) {
                        releaseExoPlayer(exoPlayer)
                    }
                    // These calls act on a player that releaseExoPlayer has already released. Only
                    // IllegalStateException from stop and clearVideoSurface is caught here, and
                    // anything else goes to the outer catch.
                    exoPlayer.playWhenReady = false
                    try {
                        exoPlayer.stop()
                        exoPlayer.clearVideoSurface()
                    } catch (e: IllegalStateException) {
                        // ignore - player already released
                    }
                    synchronized(stateLock) {
                        mutedByPlayer.remove(exoPlayer)
                        visibleByPlayer.remove(exoPlayer)
                        resumeOnVisible.remove(exoPlayer)
                    }
                    lifecycleObserverByPlayer.remove(exoPlayer)?.let {
                        it.adTracker = null
                    }
                    sessionByPlayer.remove(exoPlayer)
                    exoPlayer.release()
                }
            } catch (e: Exception) {
                reportError("releasePlayer failed: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * Drops every trace of one player: its state maps, session, quartile state, polling job, cache
     * entry, callbacks and player listener. It then finds the view bound to the player and removes
     * that view's job, listeners and click listener. The finally block takes the player out of
     * activePlayers even if a step throws.
     */
    fun cleanupPlayerState(player: ExoPlayer) {
        try {
            mutedByPlayer.remove(player)
            visibleByPlayer.remove(player)
            resumeOnVisible.remove(player)
            pendingResumeEvent.remove(player)
            lifecycleObserverByPlayer.remove(player)?.let {
                it.adTracker = null
            }
            sessionByPlayer.remove(player)
            quartileStateByPlayer.remove(player)
            jobByPlayer.remove(player)?.cancel()
            // values.remove on the cache removes one entry whose value is this player.
            // loadVideoPlayer stores each player under a single key.
            cachedPlayers.values.remove(player)

            progressCallbacks.remove(player)
            playerCallbacks.remove(player)

            // The same removals done under the map's own lock, which matches the lock
            // launchPlaybackCoroutine and finishPlayerSession take.
            synchronized(jobByPlayer) {
                val job = jobByPlayer.remove(player)
                job?.cancel()
                quartileStateByPlayer.remove(player)
            }

            removePlayerListener(player)

            // A linear scan by value, because playerByView is keyed by view. The first view bound
            // to this player is the one cleaned.
            val playerViewToRemove = playerByView.entries
                .find { it.value == player }
                ?.key

            if (playerViewToRemove != null) {
                playerByView.remove(playerViewToRemove)
                loadJobByView.remove(playerViewToRemove)?.cancel()
                removeScrollListener(playerViewToRemove)
                removePreDrawListener(playerViewToRemove)
                removeAttachListener(playerViewToRemove)
                try {
                    playerViewToRemove.setOnClickListener(null)
                } catch (e: Exception) {
                    reportError("Error clearing OnClickListener: ${e.message}", ErrorCode.UNKNOWN, e)
                }
            }
        } catch (e: Exception) {
            reportError("Error during player state cleanup: ${e.message}", ErrorCode.UNKNOWN, e)
        } finally {
            activePlayers.remove(player)
        }
    }

    /**
     * Stops and releases one player. The finally block runs cleanupPlayerState whether or not the
     * release threw, so a player whose stop fails is still removed from every map and from
     * activePlayers.
     */
    fun releaseExoPlayer(player: ExoPlayer) {
        try {
            player.playWhenReady = false
            player.stop()
            player.clearVideoSurface()
            synchronized(stateLock) {
                mutedByPlayer.remove(player)
                visibleByPlayer.remove(player)
                resumeOnVisible.remove(player)
                pendingResumeEvent.remove(player)
            }
            lifecycleObserverByPlayer.remove(player)?.let { observer ->
                observer.adTracker = null
            }
            // release comes after the state removals. If stop or clearVideoSurface throws first,
            // release is skipped and only the cleanup in finally runs.
            player.release()
        } catch (e: Exception) {
            reportError("Error releasing ExoPlayer: ${e.message}", ErrorCode.UNKNOWN, e)
        } finally {
            // cleanupPlayerState also removes the player from activePlayers and cachedPlayers.
            // Callers that loop over those collections must loop over a copy.
            cleanupPlayerState(player)
        }
    }

    /**
     * Removing from the map first makes a second call a no-op. A ViewTreeObserver that is no
     * longer alive throws IllegalStateException on removal, and that is reported here rather than
     * thrown.
     */
    fun removeScrollListener(playerView: PlayerView) {
        scrollListeners.remove(playerView)?.let { listener ->
            try {
                playerView.viewTreeObserver.removeOnScrollChangedListener(listener)
            } catch (e: Exception) {
                reportError("Error removing scroll listener: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * The listener is removed from the map before it is detached, so a failing removeListener
     * still leaves the map without the entry.
     */
    fun removePlayerListener(player: ExoPlayer) {
        playerListeners.remove(player)?.let { listener ->
            try {
                player.removeListener(listener)
            } catch (e: Exception) {
                reportError("Error removing player listener: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * Same pattern as removeScrollListener, for the pre-draw listener.
     */
    fun removePreDrawListener(playerView: PlayerView) {
        preDrawListeners.remove(playerView)?.let { listener ->
            try {
                playerView.viewTreeObserver.removeOnPreDrawListener(listener)
            } catch (e: Exception) {
                reportError("Error removing predraw listener: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * Same pattern for the attach listener. View.removeOnAttachStateChangeListener does not depend
     * on the tree observer.
     */
    fun removeAttachListener(playerView: PlayerView) {
        attachListeners.remove(playerView)?.let { listener ->
            try {
                playerView.removeOnAttachStateChangeListener(listener)
            } catch (e: Exception) {
                reportError("Error removing attach listener: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * Builds the round icon button through PlayerViewHelper, with the icon chosen from isMuted and
     * a 10 dp end margin.
     */
    fun createMuteButton(
        context: Context,
        isMuted: Boolean,
        size: Int,
        videoAd: VideoAd,
        cliUbid: String,
        player: ExoPlayer
    ): ImageButton {
        // The icon follows the state passed in, so a reused player that was unmuted earlier gets
        // the unmute icon.
        val iconRes = if (isMuted) getMuteIconResId(context)
        else getUnmuteIconResId(context)
        return PlayerViewHelper.createIconButton(
            context = context,
            iconRes = iconRes,
            size = size,
            gravity = Gravity.BOTTOM or Gravity.RIGHT,
            marginBottom = 0,
            marginEnd = PlayerViewHelper.dpToPx(context, 10),
            onClick = null
        ).apply {
            // Taps go to onControlButtonTapped, which passes no session, so this button never
            // sends OMID volume changes.
            setOnClickListener {
                onControlButtonTapped(this, videoAd, cliUbid, player)
            }
        }
    }

    /**
     * Wires three things to a view: the click-through, scroll-driven visibility handling, and a
     * VideoStartPreDrawListener. Only the scroll and pre-draw listeners are stored for removal,
     * while the click listener is cleared by cleanupPlayerState or releaseAllPlayers.
     */
    fun attachViewListeners(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        clickListener: ((Map<String, Any?>) -> Unit)?,
        callback: ((Map<String, Any?>, String) -> Unit)?,
        player: ExoPlayer,
        adSessionWrapper: AdSessionWrapper?
    ) {
        playerView.setOnClickListener {
            onPlayerClickThrough(videoAd, cliUbid, clickListener, adSessionWrapper)
        }
        // addScrollListener first removes any scroll listener already stored for this view.
        addScrollListener(playerView, player, adSessionWrapper)

        // The pre-draw listener gets the callback and this controller. What it does on each
        // pre-draw is decided in VideoStartPreDrawListener.
        val preDrawListener = VideoStartPreDrawListener(
            playerView = playerView,
            callback = callback,
            adData = videoAd,
            adController = this,
            cliUbid = cliUbid,
            adSessionWrapper = adSessionWrapper,
            player = player
        )
        playerView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        // Stored so removePreDrawListener can take this exact instance off the view's
        // ViewTreeObserver.
        preDrawListeners[playerView] = preDrawListener
    }


    /**
     * Flips the stored mute state and applies it everywhere: player volume, OMID volume change,
     * icon, a tracker report and the progress callback. All of it runs under stateLock, so the
     * progress callback is also called while the lock is held.
     */
    fun toggleMute(
        muteButton: ImageButton,
        videoAd: VideoAd,
        cliUbid: String,
        player: ExoPlayer,
        session: AdSessionWrapper?
    ) {
        synchronized(stateLock) {
            // Get current mute state (default to false)
            val mutedBefore = mutedByPlayer[player] ?: false
            // With no stored state, mutedBefore defaults to false, so the first toggle mutes. For
            // a player seeded as muted, the first toggle unmutes.
            val mutedNow = !mutedBefore
            // Writing the new state first means a later updatePlaybackForVisibility restores the
            // volume to match this toggle.
            mutedByPlayer[player] = mutedNow

            // Determine action based on new mute state
            val action = if (mutedNow) VideoActionType.MUTE else VideoActionType.UNMUTE

            // Volume is set to exactly 0 or 1 with no level in between. The OMID volume change
            // below sends the same value.
            player.volume = if (mutedNow) 0f else 1f
            // Notify OMID session (if present) about volume change
            session?.sendVolumeChange(if (mutedNow) 0f else 1f)
            
            // The icon shows the state after the toggle: muted gets the mute drawable.
            val iconRes = if (mutedNow)
                getMuteIconResId(muteButton.context)
            else
                getUnmuteIconResId(muteButton.context)
            // The icon is set on whichever button was tapped, so the same player can be toggled
            // from different buttons.
            muteButton.setImageResource(iconRes)


            // Whole seconds, converted to float
            val progress = (player.currentPosition / 1000).toFloat()
            // The report runs on the tracker's scope with the IO dispatcher. The position was
            // captured before launching, so 45678 ms reports as 45.0 even if playback moves on.
            adTracker.coroutineScope.launch(Dispatchers.IO) {
                VideoActionReporter(adTracker, videoAd.uclid, cliUbid, action, progress).report()
            }

            // Optionally call progress callback
            progressCallbacks[player]?.invoke(
                AdMappers.adItemToMap(videoAd),
                if (mutedNow) VideoActionType.MUTE else VideoActionType.UNMUTE,
                progress,
                null
            )
        }
    }

    // Fires SKIPPED if playback did not complete, then finishes the session and clears the player's state
    fun finishPlayer(player: ExoPlayer, session: AdSessionWrapper?) {
        // A missing quartile state counts as not complete, so SKIPPED is sent for a player whose
        // polling never started.
        val state = quartileStateByPlayer[player]
        // SKIPPED is sent only when a session exists, and a failure while sending it is reported
        // without stopping the finish.
        if (session != null && (state == null || !state.completeFired)) {
            try {
                session.sendSkipped()
            } catch (e: Exception) {
                reportError("Error firing skip before finish: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }

        // finish runs even if SKIPPED failed.
        session?.finish()

        // These removals do not take stateLock. The player stays in activePlayers, cachedPlayers
        // and sessionByPlayer, so the release paths still reach it later.
        mutedByPlayer.remove(player)
        visibleByPlayer.remove(player)
        pendingResumeEvent.remove(player)
        resumeOnVisible.remove(player)
        
        // Remove lifecycle observer
        lifecycleObserverByPlayer.remove(player)?.let { observer ->
            observer.adTracker = null
        }
    }

    /**
     * Releases every known player and then empties every map. Any exception falls back to clearing
     * the maps without calling into Android views.
     */
    fun releaseAll() {
        // activePlayers + cachedPlayers.values builds a new set before the loop starts, so the
        // removals cleanupPlayerState makes during each release do not change the collection being
        // looped over. A player in both appears once.
        try {
            // Release, stop and clean up all ExoPlayers and their state
            (activePlayers + cachedPlayers.values).forEach { player ->
                releaseExoPlayer(player)
            }

            // Clear shared-state maps and collections
            synchronized(viewLock) {
                // These entries were mostly already removed by cleanupPlayerState for each
                // released player. Clearing also drops any entry for a player that was in neither
                // set.
                loadJobByView.clear()
                playerByView.clear()

                // keys.toList() takes a copy, because each removal helper changes the map being
                // looped over.
                scrollListeners.keys.toList().forEach { playerView ->
                    removeScrollListener(playerView)
                }
                scrollListeners.clear()

                preDrawListeners.keys.toList().forEach { playerView ->
                    removePreDrawListener(playerView)
                }
                preDrawListeners.clear()

                attachListeners.keys.toList().forEach { playerView ->
                    removeAttachListener(playerView)
                }
                attachListeners.clear()

                playerListeners.keys.toList().forEach { player ->
                    removePlayerListener(player)
                }
                playerListeners.clear()
            }
            
            synchronized(stateLock) {
                mutedByPlayer.clear()
                visibleByPlayer.clear()
                resumeOnVisible.clear()
                
                // Clean up lifecycle observers
                lifecycleObserverByPlayer.values.forEach { observer ->
                    observer.adTracker = null
                }
                lifecycleObserverByPlayer.clear()

                // Cancels any polling jobs left over. cleanupPlayerState has already cancelled the
                // jobs of players it reached.
                jobByPlayer.values.forEach { it.cancel() }
                jobByPlayer.clear()
                quartileStateByPlayer.clear()

                playerCallbacks.clear()
                progressCallbacks.clear()
            }
            
            // Cleared after the loop above, so entries added during the release are dropped too.
            activePlayers.clear()
            cachedPlayers.clear()

            // From here on reportError has no receiver, including the fallback's own report below.
            errorCallback = null
        } catch (e: Exception) {
            // Runs when any step above throws. The fallback clears the maps without touching views
            // or players and reports a failure of its own through reportError.
            reportError("Error during guaranteed cleanup: ${e.message}", ErrorCode.UNKNOWN, e)
            
            // Final fallback - clear everything without Android calls
            try {
                // These clears call into no Android API, so they still work when the view or
                // player handlers are no longer usable.
                activePlayers.clear()
                playerByView.clear()
                loadJobByView.clear()
                scrollListeners.clear()
                preDrawListeners.clear()
                attachListeners.clear()
                playerListeners.clear()
                mutedByPlayer.clear()
                visibleByPlayer.clear()
                resumeOnVisible.clear()
                lifecycleObserverByPlayer.clear()
                // Polling jobs are coroutine jobs, so cancelling them needs no Android handler.
                jobByPlayer.values.forEach { it.cancel() }
                jobByPlayer.clear()
                quartileStateByPlayer.clear()
                playerCallbacks.clear()
                errorCallback = null
            } catch (criticalError: Exception) {
                // Even the fallback failed - just log and continue
                reportError("Error during force cleanup: ${criticalError.message}", 
                    ErrorCode.UNKNOWN, criticalError)
            }
        }
    }

    /**
     * Global teardown used by safeRelease. It cancels load jobs, detaches players from views,
     * releases every known player, clears click listeners and players on the views that are still
     * mapped, then empties the maps. Each stage catches its own errors so later stages still run.
     */
    fun releaseAllPlayers() {
        try {
            // Cancel all load jobs
            try {
                // Load jobs are cancelled first, so no loadVideo coroutine goes on to act on a
                // player that is about to be released.
                loadJobByView.values.forEach { it.cancel() }
                loadJobByView.clear()
            } catch (e: Exception) {
                // Continue even if job cancellation fails
                loadJobByView.clear()
            }

            // Detach players from their views
            try {
                // Detaching each view before release means no view still shows a player that is
                // being stopped. A dead handler shows up as IllegalStateException and is reported
                // for each view.
                playerByView.keys.forEach { view ->
                    try {
                        view.player = null
                    } catch (e: IllegalStateException) {
                        reportError("Handler thread is dead, skipping playerView.player = null: ${e.message}",
                            ErrorCode.UNKNOWN, e)
                    } catch (e: Exception) {
                        reportError("Error setting playerView.player = null: ${e.message}", ErrorCode.UNKNOWN, e)
                    }
                }
            } catch (e: IllegalStateException) {
                reportError("Handler thread is dead, skipping all playerView operations: ${e.message}",
                    ErrorCode.UNKNOWN, e)
            } catch (e: Exception) {
                reportError("Error iterating playerMap: ${e.message}", ErrorCode.UNKNOWN, e)
            }

            // Release ExoPlayers and clean up
            // Use frozen snapshot via activePlayers (thread-safe copy)
            val playersToRelease = (activePlayers + cachedPlayers.values).toList()
            // The list is a copy taken before the loop, because releaseExoPlayer removes entries
            // from both sources through cleanupPlayerState.
            playersToRelease.forEach { player ->
                releaseExoPlayer(player)
            }
            
            // Clear player views and their listeners
            val viewsToClean = playerByView.toMap()
            // The copy may be empty at this point, because cleanupPlayerState removes the view
            // entry of each player it releases.
            viewsToClean.forEach { (view, player) ->
                try {
                    view.setOnClickListener(null)
                    view.player = null
                } catch (e: Exception) {
                    // Log but continue
                    reportError("Error releasing individual player: ${e.message}", ErrorCode.UNKNOWN, e)
                }
            }
            
            // These maps are emptied without calling the per-view remove helpers.
            playerByView.clear()
            scrollListeners.clear()
            preDrawListeners.clear()
            attachListeners.clear()
            playerListeners.clear()
            
            synchronized(stateLock) {
                mutedByPlayer.clear()
                visibleByPlayer.clear()
                resumeOnVisible.clear()
            }
            
            // Observers lose their adTracker before the map is cleared, in case anything else
            // still holds them.
            lifecycleObserverByPlayer.values.forEach { observer ->
                observer.adTracker = null
            }
            lifecycleObserverByPlayer.clear()
            
            // activePlayers and cachedPlayers were mostly emptied by cleanupPlayerState already.
            // These clears drop anything left.
            activePlayers.clear()
            jobByPlayer.values.forEach { it.cancel() }
            jobByPlayer.clear()
            quartileStateByPlayer.clear()
            playerCallbacks.clear()
            progressCallbacks.clear()
            // The sessions are only dropped here. Finishing them is done by safeRelease, which
            // calls session.finish before this method.
            sessionByPlayer.clear()
            cachedPlayers.clear()
            
        } catch (e: Exception) {
            reportError("Error in releaseAllPlayers: ${e.message}", ErrorCode.UNKNOWN, e)
        }
    }

    /**
     * Builds a full ad layout. It seeds a muted player, styles a round mute button by hand,
     * registers the view with OMID and starts the session, launches loadVideo, stores the
     * callbacks and attaches the click, scroll and pre-draw listeners. Unlike loadVideoPlayer,
     * this method puts no playerByView entry in place.
     */
    fun createVideoLayout(
        context: Context,
        videoAd: VideoAd,
        inPixels: Boolean,
        width: Int,
        height: Int,
        cliUbid: String,
        clickListener: ((Map<String, Any?>) -> Unit)?,
        callback: ((Map<String, Any?>, String) -> Unit)?,
        progressCallback: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?,
        adSessionWrapper: AdSessionWrapper?,
        resizeMode: Int
    ): FrameLayout {
        // Convert dimensions to pixels if needed
        val widthPx = if (inPixels) width else TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), context.resources.displayMetrics
        ).toInt()
        // With inPixels true, width and height are taken as pixels. With false they are treated as
        // dp, so 320 at density 2.0 becomes 640 px.
        val heightPx = if (inPixels) height else TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics
        ).toInt()

        // A new player is built for each call, with no cache lookup, and activePlayers tracks it
        // so the global release paths reach it.
        val player = ExoPlayer.Builder(context).build()
        val playerView = createPlayerView(context, resizeMode)
        activePlayers.add(player)
        
        // Initialize state maps for this player
        synchronized(stateLock) {
            // The state is seeded muted, off screen and with nothing to resume.
            // updatePlaybackForVisibility later treats the first on-screen scroll as a change of
            // state.
            mutedByPlayer[player] = true
            visibleByPlayer[player] = false
            resumeOnVisible[player] = false
        } 

        val muteButton = ImageButton(context)
        // Right after seeding this is always true, so the button starts with the mute icon.
        val isMuted = mutedByPlayer[player] ?: false
        val iconRes = if (isMuted)
            getMuteIconResId(context)
        else
            getUnmuteIconResId(context)

        muteButton.setImageResource(iconRes)
        muteButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        muteButton.scaleType = ImageView.ScaleType.FIT_CENTER
        muteButton.adjustViewBounds = true
        val bgDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(3, Color.BLACK)
            setColor(Color.WHITE)
        }
        muteButton.background = bgDrawable

        // The button is 24 dp square with a 50 dp bottom margin, but createContainerLayout later
        // replaces these params with its own 90 px square and 26 px margin.
        val buttonLayoutParams = FrameLayout.LayoutParams(PlayerViewHelper.dpToPx(context, 24), PlayerViewHelper.dpToPx(context, 24)).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            bottomMargin = PlayerViewHelper.dpToPx(context, 50)
            marginEnd = PlayerViewHelper.dpToPx(context, 16)
            marginStart = PlayerViewHelper.dpToPx(context, 16)
        }
        muteButton.layoutParams = buttonLayoutParams
        // The button starts hidden. This method never makes it visible again; only loadVideo,
        // which receives the button, can.
        muteButton.visibility = View.GONE
        // This listener has no session. Once the container is built it is replaced by one that
        // calls onMuteButtonClicked with the session, so OMID volume changes are sent.
        muteButton.setOnClickListener { 
            onMuteButtonTapped(muteButton, videoAd, cliUbid, player) 
        }

        // Create container and register the player view with the OMID session (if present)
        val container = createContainerLayout(context, widthPx, heightPx, playerView, muteButton, false, adSessionWrapper)

        // Enable media events and start the OMID session
        adSessionWrapper?.mediaEventsEnabled = true
        adSessionWrapper?.start()

        // Wire mute button handling
        muteButton.setOnClickListener { onMuteButtonClicked(muteButton, videoAd, cliUbid, player, adSessionWrapper) }

        // Start video loading coroutine with OMID wiring
        val loadJob = scope.launch(Dispatchers.IO) {
            loadVideo(videoAd, this@PlayerController, player, cliUbid, muteButton,
                playerView, context, adSessionWrapper
            )
        }
        // Keyed by view so releasePlayer, cleanupPlayerState and releaseAllPlayers can cancel the
        // load.
        loadJobByView[playerView] = loadJob

        // Callbacks are stored only when given, so a null never overwrites an earlier entry for
        // this player.
        if (callback != null) {
            playerCallbacks[player] = callback
        }
        if (progressCallback != null) {
            progressCallbacks[player] = progressCallback
        }
        // The click listener and the start callback reach the pre-draw listener through
        // attachViewListeners.
        attachViewListeners(videoAd, cliUbid, playerView, clickListener, callback, player, adSessionWrapper)

        return container
    }

    /**
     * Builds an autoplay-capable layout. It uses createMuteButton (36 dp, with no session on its
     * taps), registers scroll visibility and a VideoAutoplayPreDrawListener, and sets no
     * click-through listener. The OMID session is not started here.
     */
    fun createVideoAdLayout(
        context: Context,
        videoAd: VideoAd,
        width: Int,
        height: Int,
        cliUbid: String,
        autoplayEnabled: Boolean,
        adSessionWrapper: AdSessionWrapper?,
        progressCallback: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?,
        inPixels: Boolean
    ): FrameLayout {
        // Convert dimensions to pixels if needed
        val widthPx = if (inPixels) width else TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), context.resources.displayMetrics
        ).toInt()
        // Same rule as in createVideoLayout: inPixels true keeps the values as pixels, while false
        // converts from dp (320 at density 2.0 gives 640 px).
        val heightPx = if (inPixels) height else TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics
        ).toInt()

        // A fresh player every call. The video is fitted inside the view with RESIZE_MODE_FIT.
        val player = ExoPlayer.Builder(context).build()
        val playerView = createPlayerView(context, AspectRatioFrameLayout.RESIZE_MODE_FIT)
        activePlayers.add(player)
        
        // Initialize state maps for this player
        synchronized(stateLock) {
            // Seeded muted and off screen, like the other factories.
            mutedByPlayer[player] = true
            visibleByPlayer[player] = false
            resumeOnVisible[player] = false
        }

        // Only a progress callback is accepted here, and playerCallbacks gets no entry.
        if (progressCallback != null) {
            progressCallbacks[player] = progressCallback
        }
        // 36 dp in pixels, truncated: 36 at density 2.625 gives 94.5, stored as 94.
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 36f, context.resources.displayMetrics
        ).toInt()
        val isMuted = mutedByPlayer[player] ?: false
        // sizePx (36 dp) is the button size. registerView is autoplayEnabled, so the player view
        // joins the OMID session in createContainerLayout only when autoplay is off.
        val muteButton = createMuteButton(context, isMuted, sizePx, videoAd, cliUbid, player).apply {
            // Hidden until something shows it, as in the other layouts.
            visibility = View.GONE
        }

        // Create container layout
        val container = createContainerLayout(context, widthPx, heightPx, playerView, muteButton, autoplayEnabled, adSessionWrapper)

        // Start video loading coroutine with OMID wiring
        val loadJob = scope.launch(Dispatchers.IO) {
            loadVideo(
                videoAd, this@PlayerController, player, cliUbid, muteButton, playerView, context, adSessionWrapper
            )
        }
        // Stored so the view's release paths cancel this load.
        loadJobByView[playerView] = loadJob
        
        // Add scroll listener for autoplay
        addScrollListener(playerView, player, adSessionWrapper)

        // Set up PreDraw listener for autoplay
        val preDrawListener = VideoAutoplayPreDrawListener(playerView, this, videoAd, cliUbid, autoplayEnabled, adSessionWrapper, player)
        // The autoplay listener receives autoplayEnabled and the session. It is stored so
        // removePreDrawListener can detach it.
        playerView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        preDrawListeners[playerView] = preDrawListener

        return container
    }



    /**
     * Releases the cached ExoPlayer for the given cache key and removes it
     * from the cache and the mute / visibility state maps.
     */
    fun releaseCachedPlayer(cacheKey: String) {
        // An unknown key returns at once. The cache entry is removed only after release succeeds,
        // so if stop throws, the entry stays and the next call tries again.
        val player = cachedPlayers[cacheKey] ?: return
        try {
            player.playWhenReady = false
            player.stop()
            player.clearVideoSurface()
            player.release()
            // Removing the cache entry after release means the next loadVideoPlayer with this key
            // builds a new player instead of reusing a released one.
            cachedPlayers.remove(cacheKey)
            synchronized(stateLock) {
                mutedByPlayer.remove(player)
                visibleByPlayer.remove(player)
                resumeOnVisible.remove(player)
            }
        } catch (e: Exception) {
            // Errors here go straight to errorCallback's two-argument onError, not through
            // reportError.
            errorCallback?.onError("VideoLoader", "Error releasing jetpack cached player: ${e.message}")
        }
    }

    /**
     * Pauses every mapped player except the one bound to this view, then plays that one. A view
     * missing from playerByView pauses all the others and plays nothing.
     */
    fun playOnlyView(playerView: PlayerView) {
        synchronized(viewLock) {
            // The loop runs under viewLock, so a releasePlayer in progress cannot change the map
            // between these pauses.
            playerByView.forEach { (view, player) ->
                if (view != playerView) {
                    player.pause()
                }
            }
            playerByView[playerView]?.play()
        }
    }

    /**
     * compareAndSet lets exactly one call run the release, and every later call does nothing. The
     * flag stays set even if the release throws, so this controller is never released twice.
     */
    fun safeRelease(session: AdSessionWrapper?) {
        if (released.compareAndSet(false, true)) {
            try {
                // The session is finished before the players are released, so no OMID events
                // follow teardown.
                session?.finish()
                releaseAllPlayers()
            } catch (e: IllegalStateException) {
                reportError("Handler thread is dead, performing minimal cleanup: ${e.message}",
                    ErrorCode.UNKNOWN, e)
                // On IllegalStateException, releaseAll runs first and the maps are then cleared
                // again without view calls, since the handlers may no longer be usable.
                releaseAll()

                try {
                    // Finish OMID session first to prevent further events
                    session?.finish()

                    // Skip Android API calls when handler thread is dead
                    loadJobByView.clear()
                    // Cleared again after releaseAll, in case its own fallback stopped part way.
                    playerByView.clear()
                    synchronized(stateLock) {
                        mutedByPlayer.clear()
                        visibleByPlayer.clear()
                        resumeOnVisible.clear()
                    }
                    
                    lifecycleObserverByPlayer.values.forEach { observer ->
                        observer.adTracker = null
                    }
                    lifecycleObserverByPlayer.clear()
                    sessionByPlayer.clear()
                    jobByPlayer.clear()
                    quartileStateByPlayer.clear()
                    errorCallback = null
                } catch (cleanupError: Exception) {
                    reportError("Error during minimal cleanup: ${cleanupError.message}", ErrorCode.UNKNOWN, cleanupError)
                }
            } catch (e: Exception) {
                reportError("Error during safe release: ${e.message}", ErrorCode.UNKNOWN, e)
                releaseAll()
            }
        }
    }

    // Finishes the given OMID session, firing SKIPPED first if its video has not completed
    fun finishOmidSessionFor(session: AdSessionWrapper?) {
        if (session == null) return
        // Finds the player by session. When none matches, completion cannot be checked, so SKIPPED
        // is always sent before finishing.
        try {
            // Find the player associated with this session and check if SKIPPED should be fired
            val player = sessionByPlayer.entries.find { it.value == session }?.key
            // A player with no quartile state is treated as incomplete.
            val quartileState = if (player != null) quartileStateByPlayer[player] else null
            
            // Fire SKIPPED event if video hasn't completed yet
            // This handles: (1) video stopped at 50% -> fire SKIPPED, (2) 100% finished -> already fired COMPLETE, do nothing
            if (player == null) {
                try {
                    session.sendSkipped()
                } catch (e: Exception) {
                    reportError("Error firing OMID skip event: ${e.message}", ErrorCode.UNKNOWN, e)
                }
            } else {
                // Both branches send SKIPPED under the same condition as finishPlayer and
                // finishPlayerSession. A sending failure is reported and the finish still happens.
                if (quartileState == null || !quartileState.completeFired) {
                    try {
                        session.sendSkipped()
                    } catch (e: Exception) {
                        reportError("Error firing OMID skip event: ${e.message}", ErrorCode.UNKNOWN, e)
                    }
                }
                // If completeFired == true, we do nothing (SKIPPED not fired after COMPLETE)
            }
            
            // Finish the OMID session
            session.finish()
        } catch (e: Exception) {
            reportError("Error finishing OMID session: ${e.message}", ErrorCode.UNKNOWN, e)
        }
    }

    /**
     * Uses a player passed in by the caller and returns a bare PlayerView with no container and no
     * mute button. The width is fixed and the height follows the video's aspect ratio. The
     * callback is stored as a progress callback, and the start callback given to
     * attachViewListeners is null.
     */
    fun createActivityPlayer( context: Activity,videoAd: VideoAd, cliUbid: String, clickListener: ((Map<String, Any?>) -> Unit)?, exoPlayer: ExoPlayer, callback: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?, adSessionWrapper: AdSessionWrapper?): PlayerView {
        val playerView = createPlayerView(context, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)
        // The player given here joins activePlayers, so the global release paths stop and release
        // it even though this controller did not create it.
        activePlayers.add(exoPlayer)
        synchronized(stateLock) {
            mutedByPlayer[exoPlayer] = true
            visibleByPlayer[exoPlayer] = false
            resumeOnVisible[exoPlayer] = false
        }

        // This player has no mute button; loadVideo receives null.
        val muteButton: ImageButton? = null
        // The progress callback is the only callback kept for this player.
        if (callback != null) {
            progressCallbacks[exoPlayer] = callback
        }

        // Start video loading coroutine with OMID wiring
        val loadJob = scope.launch(Dispatchers.IO) {
            loadVideo(
                videoAd,this@PlayerController, exoPlayer, cliUbid, muteButton, playerView, context,adSessionWrapper

            )
        }
        // The load job is keyed by the returned view, which the caller places itself.
        loadJobByView[playerView] = loadJob

        // As in createVideoLayout, the session is passed, so the click-through and scroll
        // listeners get it.
        attachViewListeners(videoAd,cliUbid, playerView, clickListener, null, exoPlayer, adSessionWrapper)
        return playerView
    }

    /**
     * Builds a layout with no OMID session. width and height are passed through as pixels, the
     * mute button carries no session, and a lifecycle observer is attached when the context is a
     * LifecycleOwner.
     */
    fun createSimpleVideoLayout(
        context: Context,
        videoAd: VideoAd,
        width: Int,
        height: Int,
        cliUbid: String
    ): FrameLayout {
        // Initialize new ExoPlayer
        val player = ExoPlayer.Builder(context).build()
        // Fitted with RESIZE_MODE_FIT, like createVideoAdLayout.
        val playerView = createPlayerView(context, AspectRatioFrameLayout.RESIZE_MODE_FIT)
        activePlayers.add(player)
        
        // Initialize state maps for this player
        synchronized(stateLock) {
            mutedByPlayer[player] = true
            visibleByPlayer[player] = false
            resumeOnVisible[player] = false
        }

        // Create mute button with custom icons
        val muteButton = ImageButton(context)
        val isMuted = mutedByPlayer[player] ?: false
        val iconRes = if (isMuted)
            getMuteIconResId(context)
        else
            getUnmuteIconResId(context)

        muteButton.setImageResource(iconRes)
        muteButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        muteButton.scaleType = ImageView.ScaleType.FIT_CENTER
        muteButton.adjustViewBounds = true
        val bgDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(3, Color.BLACK)
            setColor(Color.WHITE)
        }
        muteButton.background = bgDrawable

        // Create layout params for mute button position
        val buttonLayoutParams = FrameLayout.LayoutParams(
            PlayerViewHelper.dpToPx(context, 24),
            PlayerViewHelper.dpToPx(context, 24)
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            bottomMargin = PlayerViewHelper.dpToPx(context, 50)
            marginEnd = PlayerViewHelper.dpToPx(context, 16)
            marginStart = PlayerViewHelper.dpToPx(context, 16)
        }
        muteButton.layoutParams = buttonLayoutParams
        muteButton.visibility = View.GONE

        // Set up unmute button initial click listener
        muteButton.setOnClickListener { onUnmuteButtonTapped(muteButton, videoAd, cliUbid, player) }

        // Create container layout
        val container = createContainerLayout(context, width, height, playerView, muteButton, false, null)
        // Replaces the listener set above; both go to toggleMute without a session. width and
        // height reach the container unconverted, as pixels.
        muteButton.setOnClickListener { onMuteToggleTapped(muteButton, videoAd, cliUbid, player) }

        // Start video loading coroutine
        val loadJob = scope.launch(Dispatchers.IO) {
            // loadVideo receives a null session, so no OMID events can come from this layout.
            loadVideo( videoAd, this@PlayerController, player, cliUbid, muteButton, playerView, context, null
                )
        }
        // Keyed by view, as in the other factories.
        loadJobByView[playerView] = loadJob

        // Wire click, scroll and predraw listeners
        attachViewListeners(videoAd, cliUbid, playerView, null, null, player, null)

        // Add lifecycle observer to handle app backgrounding and foregrounding
        if (context is LifecycleOwner) {
            // The observer is attached only when context is a LifecycleOwner. It is stored so the
            // release paths can clear its adTracker.
            val contextRef = WeakReference(context)
            // The observer gets the player, the current errorCallback, a null third argument, a
            // PlayerSessionFinisher bound to this controller, the tracker and the ad.
            val observer = VideoPlayerLifecycleObserver(
                player, errorCallback, null, PlayerSessionFinisher(
                    this@PlayerController
                ), adTracker, videoAd
            )
            // The observer is added to the context's lifecycle. No shown path removes it from that
            // lifecycle; release only clears its adTracker.
            contextRef.get()?.let { (it as LifecycleOwner).lifecycle }?.addObserver(observer)
            // Stored by player so releasePlayer, cleanupPlayerState, finishPlayer and the global
            // releases can find it and set its adTracker to null.
            contextRef.get()?.let { lifecycleObserverByPlayer[player] = observer }
        }

        return container
    }

    /**
     * Keyed as "<uclid>_<cliUbid>", so uclid "u1" and cliUbid "c9" give "u1_c9". Entries stay
     * until releaseCachedPlayer or a release of their player removes them.
     */
    val cachedPlayers = mutableMapOf<String, ExoPlayer>()
    /**
     * Returns a container and its mute button for an ad, reusing the cached player for the same ad
     * and cliUbid. A new player starts loadVideo. A reused one only gets a new player listener
     * bound to the new button. Every call builds a new view and binds it to the player.
     */
    fun loadVideoPlayer(
        context: Context,
        videoAd: VideoAd,
        cliUbid: String,
        progressCallback: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?
    ): Pair<FrameLayout, ImageButton> {
        // The container fills its parent; createContainerLayout uses these as layout params.
        val widthPx = ViewGroup.LayoutParams.MATCH_PARENT
        // Both are MATCH_PARENT, so the container fills whatever parent it is added to.
        val heightPx = ViewGroup.LayoutParams.MATCH_PARENT

        // A new view is made on every call, even when the player is reused, so one player can end
        // up mapped from several views.
        val playerView = createPlayerView(context, AspectRatioFrameLayout.RESIZE_MODE_FIT)

        // Compose a stable cache key using uclid and cliUbid
        val cacheKey = "${videoAd.uclid}_${cliUbid}"

        // Reuse player instance from cache or create a new one
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 36f, context.resources.displayMetrics
        ).toInt()
        // Set inside the getOrPut lambda, which runs only when the key is missing. The first call
        // for u1_c9 sets it true, and a second call returns the same player with it false.
        var isNewPlayer = false
        // cachedPlayers is a plain map, and getOrPut on it does not hold a lock.
        val player = cachedPlayers.getOrPut(cacheKey) {
            isNewPlayer = true
            ExoPlayer.Builder(context).build().also { 
                synchronized(stateLock) {
                    mutedByPlayer[it] = true
                    visibleByPlayer[it] = false
                    resumeOnVisible[it] = false
                }
            }
        }

        // A given callback replaces any earlier one for the player, and a null keeps the old one.
        if (progressCallback != null) {
            progressCallbacks[player] = progressCallback
        }

        // Mute button creation
        val isMuted = mutedByPlayer[player] ?: true
        // A reused player keeps its last mute state, so the new button shows the icon of the last
        // toggle. The default true only applies when that state has been cleared.
        val muteButton = createMuteButton(context, isMuted, sizePx, videoAd, cliUbid, player).apply {
            visibility = View.GONE
        }

        // Apply current volume state to ExoPlayer
        try { player.volume = if (isMuted) 0f else 1f } catch (e: Exception) {
            // A failure to set the volume is reported and building goes on.
            errorCallback?.onError("VideoLoader", "Failed to set ExoPlayer volume: ${e.message}")
        }

        // If this is a newly created player instance, start video loading and listener setup
        if (isNewPlayer) {
            // Only a new player starts loadVideo. The job is tied to this call's view and button.
            val loadJob = scope.launch(Dispatchers.IO) {
                loadVideo(videoAd, this@PlayerController, player, cliUbid, muteButton, playerView, context, null)
            }
            // Keyed by the view built on this call.
            loadJobByView[playerView] = loadJob
        } else {
            // The old listener is bound to the previous button. Removing it first keeps one
            // listener per player, now driving the new button.
            removePlayerListener(player)
            // PlayerEventListener receives the new button, this controller, the player and a null
            // final argument.
            val playerListener = PlayerEventListener(muteButton, this, player, null)
            player.addListener(playerListener)
            playerListeners[player] = playerListener
        }

        // Handle player view detachment/reattachment
        val viewDetachListener = PlayerViewDetachListener(this, playerView)

        // The detach listener is added for every view, new player or reused, and stored so
        // removeAttachListener can detach it.
        playerView.addOnAttachStateChangeListener(viewDetachListener)
        attachListeners[playerView] = viewDetachListener

        // registerView is false with a null session, so nothing is registered with OMID.
        val container = createContainerLayout(context, widthPx, heightPx, playerView, muteButton, false, null)

        // Bind player to the view
        playerByView[playerView] = player
        // The view and the map are bound to the same player, so releasePlayer finds it through
        // either.
        playerView.player = player

        // The scroll listener has no session, so visibility changes pause and resume playback
        // without OMID events.
        addScrollListener(playerView, player, null)

        // The pre-draw listener receives the view, this controller, the ad and cliUbid. It is
        // stored so removePreDrawListener can detach it later.
        val preDrawListener = PlayerPreDrawListener(playerView, this, videoAd, cliUbid)

        playerView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        preDrawListeners[playerView] = preDrawListener

        return container to muteButton
    }
    
    /**
     * Keeps at most one scroll listener per view.
     */
    fun addScrollListener(playerView: PlayerView, player: ExoPlayer, adSessionWrapper: AdSessionWrapper?) {
        // Removing the old listener first means a second call for the same view replaces the
        // listener rather than adding another.
        removeScrollListener(playerView)
        // The listener runs on every scroll change. updatePlaybackForVisibility does work only
        // when visibility actually changes, so repeated calls in the same state cost two checks.
        val listener = ViewTreeObserver.OnScrollChangedListener {
            updatePlaybackForVisibility(playerView, player, adSessionWrapper)
        }
        // Registered on the view's current ViewTreeObserver. The same instance is stored so it can
        // be removed later.
        playerView.viewTreeObserver.addOnScrollChangedListener(listener)
        scrollListeners[playerView] = listener
    }

}
