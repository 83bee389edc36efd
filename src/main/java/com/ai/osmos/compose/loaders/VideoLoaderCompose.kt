/*
 * Shows a video ad inside Compose by hosting a cached FrameLayout and PlayerView through
 * AndroidView, keyed per placement. Each render looks up or builds the views, measures how much of
 * the layout is on screen after every layout pass, and calls updatePlayback whenever that
 * visibility or the loaded flag changes. The ad plays only while at least 80% of it is on screen
 * and the process is not paused, and one impression is tracked per key. Views, impression keys and
 * the global pause flag live in companion state shared by every instance. Disposal removes the
 * views from the shared maps, and releaseAll frees the cached players of keys still present.
 */
package com.ai.osmos.compose.loaders

import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.internal.AdMappers
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.InitFlags
import com.ai.osmos.internal.PlayerStateCapture
import com.ai.osmos.internal.PlayerStateUpdater
import com.ai.osmos.internal.VideoAd
import com.ai.osmos.internal.VideoAdState
import com.ai.osmos.internal.PlayerController
import com.ai.osmos.internal.getOrCreate
import com.ai.osmos.internal.updateFlags
import com.ai.osmos.models.events.VideoActionType

/* ===== Compose Video Loader ===========================================================================
 * UI layer for video ads. Provides Composable rendering, visibility-driven playback and impression
 * tracking for video.
 * Key Features:
 *   - Plays when the view is visible and the app is not paused
 *   - Single global app-lifecycle observer (hoisted once)
 *   - Clean player and view handoff between core and compose
 *   - Per-placement state flags
 * ================================================================================================ */
class VideoLoaderCompose internal constructor(
    private val playerController: PlayerController,
    internal val adTracker: AdTracker
) {
    /**
     * Each constructed instance is added to the companion's instances set.
     */
    init { instances.add(this) }

    /**
     * The placement key combines the composer identity, the composite key hash, cliUbid and uclid,
     * so the same ad at two call sites gets separate views and flags.
     */
    @Composable
    fun renderVideoAd(context: Context, videoAd: VideoAd, cliUbid: String, modifier: Modifier, onAdClicked: ((Map<String, Any?>) -> Unit)?, onAdImpression: ((Map<String, Any?>, String) -> Unit)?, onAction: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?) {
        // Configuration and density feed the visibility check, so a rotation or density change
        // rebuilds it.
        val configuration = LocalConfiguration.current
        val density = LocalDensity.current

        // Per-placement unique key
        val uniqueKey = "placement_${System.identityHashCode(currentComposer)}:${currentCompositeKeyHash}_${cliUbid}_${videoAd.uclid}"

        // Use LaunchedEffect(Unit) for one-time initialization
        LaunchedEffect(Unit) {
            // Ensure the hoisted observer is attached (adding it again is a no-op)
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }

        // Centralized per-placement loadState
        val loadState = getOrCreate(uniqueKey)
        // Seeded from the stored flags so a placement that leaves and re-enters composition under
        // the same key keeps its loaded and impression state.
        val isVideoLoadedState = remember(uniqueKey) { mutableStateOf(loadState.isVideoLoaded) }
        val hasTrackedImpression = remember(uniqueKey) { mutableStateOf(loadState.hasTrackedImpression) }

        // Store layout and mute button references
        val layoutRef = remember(uniqueKey) { mutableStateOf<FrameLayout?>(null) }
        val muteButtonRef = remember(uniqueKey) { mutableStateOf<ImageButton?>(null) }

        // Counts layout passes; drives the visibility check
        val layoutCounter = remember { mutableStateOf(0) }
        // derivedStateOf tracks only State reads: layoutRef and layoutCounter. isShown, height and
        // screen position are plain View values, so reading layoutCounter is what forces a
        // recompute after each layout pass.
        val isViewVisible = remember(configuration, density) {
            derivedStateOf {
                layoutCounter.value // re-evaluated after each layout pass
                val layout = layoutRef.value
                // A missing, hidden or zero-height layout counts as not visible, which also keeps
                // the division below away from zero.
                if (layout == null || !layout.isShown || layout.height <= 0) {
                    false
                } else {
                    val location = IntArray(2)
                    layout.getLocationOnScreen(location)
                    // Screen height in pixels is screenHeightDp times density, so it compares with
                    // the pixel values from getLocationOnScreen.
                    val screenHeight = configuration.screenHeightDp * density.density
                    val top = location[1].toFloat()
                    // Clips the layout to the screen range from 0 to screenHeight. Example: top
                    // 1400, height 500, screen 1800 gives min(1900, 1800) minus 1400, which is
                    // 400, and 400 / 500 = 0.8 counts as visible.
                    val visibleHeight = minOf(top + layout.height, screenHeight) - maxOf(top, 0f)
                    visibleHeight / layout.height >= 0.8f
                }
            }
        }

        // Get or create the FrameLayout and PlayerView
        val playerView = remember(uniqueKey) {
            // If view creation throws, a bare PlayerView with no player is returned;
            // updatePlayback then returns early for it and layoutRef stays null.
            try {
                val (layout, pv, muteBtn) = getOrCreateViews(context, uniqueKey, videoAd, cliUbid, onAction)
                layoutRef.value = layout
                muteButtonRef.value = muteBtn
                // The PlayerView is made to fill its parent FrameLayout.
                pv.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                isVideoLoadedState.value = true
                updateFlags(uniqueKey, isVideoLoaded = true)

                // Ensure player is attached
                if (pv.player == null) {
                    // Same cache key format as updatePlayback and releaseAll: uclid, underscore,
                    // cliUbid.
                    val cacheKey = "${videoAd.uclid}_$cliUbid"
                    val cachedPlayer = playerController.cachedPlayers[cacheKey]
                    // A player is attached only when the view has none, so a view reused from the
                    // map keeps its current player.
                    if (cachedPlayer != null) { pv.player = cachedPlayer
                    } else if (InitFlags.isInitialized) { Log.d("VideoLoaderCompose", "No cached ExoPlayer found during PlayerView creation for key: $cacheKey") }
                }

                pv
            } catch (e: Exception) {
                // Fallback: create a new PlayerView for consistency
                PlayerView(context)
            }
        }

        // Update playback when visibility changes
        LaunchedEffect(isViewVisible.value, isVideoLoadedState.value) {
            // Runs again on every change of either key, including the first composition, so
            // playback follows visibility without polling.
            updatePlayback(isViewVisible, playerView, loadState, videoAd, cliUbid, uniqueKey, onAdImpression, hasTrackedImpression)
        }

        // Handle lifecycle events for this context (note: global observer already attached)
        val lifecycleOwner = remember(context) {
            // Only one ContextWrapper level is unwrapped; otherwise the process lifecycle is used.
            when (context) {
                is LifecycleOwner -> context
                is ContextWrapper -> {
                    if (context.baseContext is LifecycleOwner) context.baseContext as LifecycleOwner
                    else ProcessLifecycleOwner.get()
                }
                else -> ProcessLifecycleOwner.get()
            }
        }

        // Keyed by placement and owner, so a new key or a new owner removes the old observer
        // before adding a new one.
        DisposableEffect(uniqueKey, lifecycleOwner) {
            // Pause with the owner and re-sync playback when it resumes
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    // Pauses with this owner and marks a playing ad to resume. ON_RESUME re-runs
                    // the same visibility-gated sync.
                    Lifecycle.Event.ON_PAUSE -> playerView.player?.let { if (it.isPlaying) PlayerStateCapture(it).invoke(getOrCreate(uniqueKey)); it.pause() }
                    // Resume runs the same visibility-gated sync as the LaunchedEffect, so an
                    // off-screen ad stays paused after the owner resumes.
                    Lifecycle.Event.ON_RESUME -> updatePlayback(isViewVisible, playerView, loadState, videoAd, cliUbid, uniqueKey, onAdImpression, hasTrackedImpression)
                    else -> {}
                }
            }
            // Each placement adds its own observer, separate from the single global one that only
            // flips paused.
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                // Its views hold the screen's context, so they leave the shared maps with it.
                layouts.remove(uniqueKey)
                // Only the views are dropped; the cached player and the placement flags are left
                // in place.
                playerViews.remove(uniqueKey)
            }
        }
        // ====== Render ======
        Box(
            modifier = modifier.clickable {
                // Clicks anywhere on the Box are tracked, then the ad is passed to the caller as a
                // map.
                adTracker.trackAdClick(videoAd.uclid, cliUbid)
                onAdClicked?.invoke(AdMappers.adItemToMap(videoAd))
            },
            contentAlignment = Alignment.Center
        ) {
            // Use AndroidView to host the player layout
            AndroidView(
                factory = {
                    // Reuse the cached layout, detached from any previous parent
                    val layout = layoutRef.value
                    if (layout != null) {
                        (layout.parent as? ViewGroup)?.removeView(layout)
                        // A View can have only one parent, so the cached layout is detached from
                        // its previous host before this AndroidView adopts it.
                        layout
                    } else {
                        (playerView.parent as? ViewGroup)?.removeView(playerView)
                        // Used when layoutRef is null, as after the fallback PlayerView, which is
                        // wrapped in a new FrameLayout.
                        FrameLayout(context).apply { addView(playerView) }
                    }
                },
                modifier = Modifier.fillMaxSize().onGloballyPositioned {
                    // Each global position change bumps the counter, which makes isViewVisible
                    // recompute.
                    layoutCounter.value++ // Re-evaluate visibility after layout changes
                }
            )
        }
    }

    /**
     * Rebuilds each cache key from the placement key split on underscores. Example:
     * "placement_12:34_u1_c9" gives parts[2] = u1 and parts[3] = c9, and releases "c9_u1". Only
     * keys still in layouts are visited.
     */
    fun releaseAll() {
        try {
            layouts.keys.forEach { key ->
                val parts = key.split("_")
                if (parts.size >= 4) {
                    val uclid = parts[3]
                    val cliUbid = parts[2]
                    val cacheKey = "${uclid}_$cliUbid"
                    playerController.releaseCachedPlayer(cacheKey)
                }
            }
        } catch (e: Exception) {
            // Errors are only logged, and only after initialization, so this never throws to the
            // caller.
            if (InitFlags.isInitialized) Log.d("VideoLoaderCompose", "Error releasing jetpack cached players: ${e.message}")
        }
    }

    /**
     * Reuses the cached pair when both maps hold the key, looking up the mute button by the
     * "mute_button" resource id in the app package. It may be null. Otherwise it builds them
     * through playerController and stores them.
     */
    private fun getOrCreateViews(context: Context, uniqueKey: String, videoAd: VideoAd, cliUbid: String, onAction: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?): Triple<FrameLayout, PlayerView, ImageButton?> {
        val existingLayout = layouts[uniqueKey]
        val existingPlayerView = playerViews[uniqueKey]

        return if (existingLayout != null && existingPlayerView != null) {
            val muteButtonId = context.resources.getIdentifier("mute_button", "id", context.packageName)
            val muteButton = existingLayout.findViewById<ImageButton>(muteButtonId)
            Triple(existingLayout, existingPlayerView, muteButton)
        } else {
            try {
                val (layout, muteButton) = playerController.loadVideoPlayer(context, videoAd, cliUbid, onAction)
                // Expects the PlayerView as the layout's first child. A failed cast is caught
                // below.
                val playerView = (layout.getChildAt(0) as PlayerView) // Ensure playerView is initialized
                layouts[uniqueKey] = layout
                playerViews[uniqueKey] = playerView
                Triple(layout, playerView, muteButton)
            } catch (e: Exception) {
                // The fallback views are not stored in the maps, so the next call for this key
                // tries creating them again.
                Triple(FrameLayout(context), PlayerView(context), ImageButton(context))
            }
        }
    }

    internal fun updatePlayback(isViewVisible: State<Boolean>, playerView: PlayerView, loadState: VideoAdState, videoAd: VideoAd, cliUbid: String, uniqueKey: String, onAdImpression: ((Map<String, Any?>, String) -> Unit)?, hasTrackedImpression: MutableState<Boolean>) {
        // Returns early when there is no ExoPlayer, so the fallback views never play or track.
        val player = playerView.player as? ExoPlayer ?: return
        if (!paused && isViewVisible.value) {
            val currentPosition = player.currentPosition
            val resumePosition = loadState.lastKnownPosition
            // Seeks only when a saved position exists and differs by more than 100 ms. Example:
            // saved 5000 and current 4950 gives no seek; current 0 seeks to 5000.
            if (resumePosition > 0 && kotlin.math.abs(currentPosition - resumePosition) > 100) player.seekTo(resumePosition)
            // Sync mute state from the cached player
            val cacheKey = "${videoAd.uclid}_$cliUbid"
            // Mute state comes from the controller's map for the cached player; a missing entry
            // counts as unmuted.
            val isMuted = playerController.cachedPlayers[cacheKey]?.let { playerController.mutedByPlayer[it] } ?: false
            if (loadState.isMuted != isMuted) getOrCreate(uniqueKey).isMuted = isMuted
            val targetVolume = if (isMuted) 0f else 1f
            if (player.volume != targetVolume) player.volume = targetVolume
            // Playback starts only if it was playing before a pause or backgrounding, or if the
            // first impression is still pending, so a paused ad is not auto-restarted just by
            // scrolling back.
            if (loadState.wasPlayingBeforePause || loadState.wasPlayingBeforeBackground || !hasTrackedImpression.value) {
                player.play()
                // Clear the resume flags once playback starts
                getOrCreate(uniqueKey).apply {
                    wasPlayingBeforePause = false
                    wasPlayingBeforeBackground = false
                }
            }
            // Guarded both by this composition's flag and by the process-wide impressionKeys set,
            // so a key fires at most one impression even after disposal resets local state.
            if (!hasTrackedImpression.value && !impressionKeys.contains(uniqueKey)) {
                adTracker.trackImpression(videoAd.uclid, cliUbid)
                onAdImpression?.invoke(AdMappers.adItemToMap(videoAd), cliUbid)
                hasTrackedImpression.value = true
                updateFlags(uniqueKey, hasTrackedImpression = true)
                impressionKeys.add(uniqueKey)
            }
        } else if (!isViewVisible.value && player.isPlaying) {
            // Off screen: keep the position and mark the ad to resume when it is back in view
            PlayerStateUpdater(player).invoke(getOrCreate(uniqueKey))
            player.pause()
        }
    }

    /**
     * Process-wide state shared by every instance, keyed by placement key.
     */
    companion object {
        internal val playerViews = mutableMapOf<String, PlayerView>()
        internal val layouts = mutableMapOf<String, FrameLayout>()
        internal var registered = false
        internal var paused = false
        /**
         * Attached to the process lifecycle from renderVideoAd. Adding the same observer again is
         * ignored by the lifecycle registry, so it runs once per event.
         */
        internal val lifecycleObserver: LifecycleEventObserver = LifecycleEventObserver { _, event -> // Global observer
            when (event) {
                Lifecycle.Event.ON_PAUSE -> paused = true
                Lifecycle.Event.ON_RESUME -> paused = false
                else -> {}
            }
        }
        /**
         * Never cleared in this code, so each placement key counts one impression per process.
         */
        internal val impressionKeys = mutableSetOf<String>()
        internal val pendingPlayers = mutableMapOf<String, VideoAdState>()
        internal val instances = mutableSetOf<VideoLoaderCompose>()
    }
}
