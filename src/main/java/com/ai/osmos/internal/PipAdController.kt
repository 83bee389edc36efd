/*
 * Shows one picture-in-picture ad overlay, video or image, on top of an activity's decor view.
 * Each show call first runs release, which removes any earlier overlay, player and lifecycle
 * observer. It then builds an InAppPIPView, places it at the given coordinates or in the
 * bottom-end corner, and attaches it. For video it also builds an ExoPlayer, a PlayerView through
 * PlayerController, and an observer on the activity's lifecycle. The action objects read and
 * change the controller's shared state, and exceptions are sent through reportError to
 * errorCallback.
 */
package com.ai.osmos.internal

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.PIPPlayerLifecycleObserver
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import java.lang.ref.WeakReference

internal class PipAdController(
    coroutineScope: CoroutineScope,
    private val adTracker: AdTracker
) {
    /**
     * The overlay that is attached now; cleanupPip detaches it and sets it back to null.
     */
    private var pipView: InAppPIPView? = null
    val videoRenderer = PlayerController(coroutineScope, adTracker)
    val imageLoader = ImageLoader(coroutineScope, adTracker).apply { isPipAd = true }

    var active: Boolean = true
    /**
     * This value is copied into each InAppPIPView and lifecycle observer when they are built, so
     * changing it later does not reach views that already exist.
     */
    var errorCallback: ErrorCallback? = null

    // Lifecycle binding state
    private var lifecycleObserver: PIPPlayerLifecycleObserver? = null
    /**
     * Set only once the observer is added, so cleanupPip knows which lifecycle to remove the
     * observer from.
     */
    private var activity: Activity? = null

    // Player-specific state
    var player: ExoPlayer? = null
    private var playerView: PlayerView? = null

    var currentAdItem: VideoAd? = null
    /**
     * Set at the start of each show call; cleanupPip never clears it or currentAdItem, so both
     * outlive release.
     */
    var renderCallback: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)? = null

    fun showVideoSlider(
        activity: Activity,
        videoAd: VideoAd,
        cliUbid: String,
        width: Int,
        height: Int,
        pipPosition: Coordinates?,
        adLabel: String?,
        adLabelGravity: Int?,
        adItemClickListener: ((Map<String, Any?>) -> Unit)?,
        onViewLoadListener: ((Map<String, Any?>, String) -> Unit)?,
        renderListener: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?
    ) {
        // Any exception is reported, and fields assigned before the exception (such as player)
        // stay set until the next release call.
        try {
            // Update the render listener and store the ad item first
            renderCallback = renderListener
            // Stored before release because cleanup leaves these two fields untouched.
            currentAdItem = videoAd

            // First release any existing video pip
            release()


            // A new player is built for each call on the application context, and cleanupPip is
            // what stops and releases it.
            val exoPlayer = ExoPlayer.Builder(activity.applicationContext).build()
            player = exoPlayer

            playerView = videoRenderer.createActivityPlayer(activity, videoAd, cliUbid, { adData ->
                adItemClickListener?.invoke(adData)
            }, exoPlayer, renderListener, null)

            // Create PIP view with configurations
            val view = InAppPIPView(
                context = activity,
                cliUbid = cliUbid,
                adTracker = adTracker,
                height = height,
                width = width,
                isFullscreen = true,
                imageAd = null,
                videoAd = videoAd,
                player = exoPlayer,
                startPosition = pipPosition,
                adLabelText = adLabel,
                adLabelAlignment = adLabelGravity,
                errorCallback = errorCallback
            )

            // System display metrics give the full screen size in pixels; they are used only to
            // decide the default margins.
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels


            val layoutParams = FrameLayout.LayoutParams(width, height)

            // Handle positioning
            if (pipPosition != null && (pipPosition.x != 0 || pipPosition.y != 0)) {
                // A position of (120, 300) pins the top-start corner and moves the view to x=120,
                // y=300; a position of (0, 0) counts as no position and takes the default path.
                layoutParams.gravity = Gravity.TOP or Gravity.START
                view.x = pipPosition.x.toFloat()
                view.y = pipPosition.y.toFloat()
            } else {
                // With width 400 on a 1080-pixel screen, each horizontal margin is 50; with width
                // 1080 or more, it is 0.
                layoutParams.gravity = Gravity.END or Gravity.BOTTOM
                // Add margins
                val margin = if (width >= screenWidth) 0 else 50
                // The same value is applied as both the top and the bottom margin.
                val bottomMargin = if (height >= screenHeight) 0 else 50
                layoutParams.setMargins(margin, bottomMargin, margin, bottomMargin)
            }

            view.layoutParams = layoutParams

            // Set listeners
            view.apply {
                setVideoView(this@PipAdController.playerView!!)
                setOnCloseClick {
                    // Close is the only action here not wrapped in try/catch; errors from mute and
                    // fullscreen are reported on their own.
                    VideoCloseAction(this@PipAdController)()
                }
                setOnMuteToggleClick {
                    try {
                        MuteToggleAction(this@PipAdController)()
                    } catch (e: Exception) {
                        reportError("Failed to toggle video mute: ${e.message}", e)
                    }
                }
                setOnFullscreenClick {
                    try {
                        FullscreenAction(this@PipAdController)()
                    } catch (e: Exception) {
                        reportError("Failed to handle fullscreen: ${e.message}", e)
                    }
                }
                setBackgroundColor(Color.BLACK)
            }
            // Stored before addView so that a later release can find and remove the view.
            pipView = view

            // Add the view to the activity's root view
            (activity.window.decorView as ViewGroup).addView(view)

            // The listener gets the videoAd's own cliUbid, not the cliUbid parameter.
            onViewLoadListener?.invoke(AdMappers.adItemToMap(videoAd), videoAd.cliUbid.toString())

            // Bind the player to the activity's lifecycle
            if (activity is LifecycleOwner) {

                // release has usually cleared lifecycleObserver by this point, so this block runs
                // only if that cleanup stopped before clearing it.
                lifecycleObserver?.let { observer->
                    val oldActivity = this.activity
                    if (oldActivity is LifecycleOwner) {
                        oldActivity.lifecycle.removeObserver(observer)
                    }
                }
                val weakRefActivity = WeakReference<LifecycleOwner>(activity)
                // The observer holds this call's player and errorCallback.
                val observer = PIPPlayerLifecycleObserver(exoPlayer, errorCallback, null)
                weakRefActivity.get()?.lifecycle?.addObserver(observer)
                // The observer and activity are recorded only if the weak reference still
                // resolves, because cleanupPip uses them to unregister.
                if (weakRefActivity.get() != null) {
                    // Store the observer and activity for cleanup
                    lifecycleObserver = observer
                    this.activity = activity
                }
            }


        } catch (e: Exception) {
            reportError("Failed to show video slider: ${e.message}", e)
        }
    }

    fun showImageSlider(
        activity: Activity, imageAd: ImageAd, cliUbid: String, width: Int, height: Int?,
        pipPosition: Coordinates?, adLabel: String?, adLabelGravity: Int?,
        adItemClickListener: ((Map<String, Any?>) -> Unit)?,
        renderListener: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?
    ) {
        // Set before the try block and before release; unlike the video path, currentAdItem is not
        // updated here.
        renderCallback = renderListener
        try {
            // First release any existing pip
            release()

            // A null height becomes WRAP_CONTENT, which is a negative constant, so the
            // bottom-margin check below always gives 50 in that case.
            val finalHeight = height ?: ViewGroup.LayoutParams.WRAP_CONTENT

            // The image view gets the raw height, which may be null, while the overlay and its
            // layout params get finalHeight.
            val imageView = ImageLoader.createImageViewWithParams(
                context = activity,
                width = width,
                height = height
            )

            // Load the image; its impression is tracked once it is drawn, and InAppPIPView tracks taps.
            imageLoader.loadImage(
                imageAd = imageAd,
                imageView = imageView,
                cliUbid = cliUbid,
                autoStart = false
            )



            // Create PIP view with configurations
            val view = InAppPIPView(
                context = activity,
                cliUbid = cliUbid,
                adTracker = adTracker,
                height = finalHeight,
                width = width,
                isFullscreen = true,
                imageAd = imageAd,
                videoAd = null,
                player = null,
                startPosition = pipPosition,
                adLabelText = adLabel,
                adLabelAlignment = adLabelGravity,
                onAdClicked = adItemClickListener,
                errorCallback = errorCallback
            )

            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels


            val layoutParams = FrameLayout.LayoutParams(width, finalHeight)

            // Handle positioning
            if (pipPosition != null && (pipPosition.x != 0 || pipPosition.y != 0)) {
                layoutParams.gravity = Gravity.TOP or Gravity.START
                view.x = pipPosition.x.toFloat()
                view.y = pipPosition.y.toFloat()
            } else {
                layoutParams.gravity = Gravity.END or Gravity.BOTTOM
                // Add margins
                val margin = if (width >= screenWidth) 0 else 50
                val bottomMargin = if (finalHeight >= screenHeight) 0 else 50
                layoutParams.setMargins(margin, bottomMargin, margin, bottomMargin)
            }

            view.layoutParams = layoutParams

            view.apply {
                // Set the image view
                setImageView(imageView)
                // Set close button click listener
                setOnCloseClick {
                    // Only close is wired for images: there is no mute or fullscreen handler, no
                    // lifecycle binding, and player stays null.
                    ImageCloseAction(this@PipAdController, imageAd)()
                }
                setBackgroundColor(Color.BLACK)
            }
            pipView = view


            // Add the view to the activity's root view
            (activity.window.decorView as ViewGroup).addView(view)
        } catch (e: Exception) {
            // Errors land here, including errors raised by release itself.
            reportError("Failed to show image slider: ${e.message}", e)
        }
    }








    /**
     * cleanupPip returns an exception instead of throwing, and only such a returned exception is
     * reported here.
     */
    fun release(){
        // Clean up any existing PIP view
        cleanupPip()?.let {
            reportError("Error during cleanup: ${it.message}", it)
        }
    }
    /**
     * Tears down in a fixed order (observer, then player, then view) and returns null when it
     * succeeds. Errors while removing the observer or releasing the player are reported on the
     * spot, so those steps do not stop the rest of the teardown.
     */
    private fun cleanupPip(): Exception? = try {
        // Remove lifecycle observer first
        lifecycleObserver?.let { observer ->
            observer.errorCallback = null
            // The observer's errorCallback is cleared first, so it cannot report anything while it
            // is being detached.
            val oldActivity = activity
            if (oldActivity is LifecycleOwner) {
                try {
                    oldActivity.lifecycle.removeObserver(observer)
                } catch (e: Exception) {
                    reportError("Error removing lifecycle observer: ${e.message}", e)
                }
            }
        }
        // Cleared even if removeObserver threw, so a failed removal is never retried.
        lifecycleObserver = null
        activity = null

        // Release the player
        player?.let { player ->
            try {
                // Stops playback and detaches every video surface before calling release.
                player.stop()
                player.clearVideoSurface()
                player.setVideoSurfaceView(null)
                player.setVideoTextureView(null)
                player.release()
            } catch (e: Exception) {
                reportError("Error releasing ExoPlayer: ${e.message}", e)
            }
        }
        // Cleared even if releasing the player failed.
        player = null
        // Release the view
        pipView?.let { view ->
            // Remove the view from its parent
            (view.parent as? ViewGroup)?.removeView(view)
            // Release the view's resources
            view.release()
        }

        // playerView is only dropped here; the InAppPIPView's own release handles the view's
        // resources.
        pipView = null
        playerView = null
        null
    } catch (e: Exception) {
        e
    }

    /**
     * Wraps every message as an ApiErrorException with the code ERROR_UNKNOWN; nothing happens
     * when errorCallback is null.
     */
    fun reportError(message: String, error: Exception? = null) {
        val apiError = ApiErrorException("ERROR_UNKNOWN", message, error)
        errorCallback?.onError(apiError.errorCode, apiError.errorMessage, apiError)
    }

}
