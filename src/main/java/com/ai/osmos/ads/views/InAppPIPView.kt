/*
 * Builds a draggable picture-in-picture box for an image or video ad. The constructor lays out a
 * rounded black frame anchored to the bottom-end corner and adds a close button, an optional mute
 * button, an optional fullscreen button and an optional ad label. Taps on the frame are routed to
 * an image or video click handler, which reports the click to the host callback, the ad session
 * and the tracker. Media views are added later through the setters at index 0, so they sit under
 * the controls. Work posted during construction to register friendly obstructions is kept in a
 * list, so release, run on detach, can cancel it before clearing the button listeners and removing
 * the video view.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.internal.AdMappers
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.AdSessionWrapper
import com.ai.osmos.internal.ApiErrorException
import com.ai.osmos.internal.ExceptionMessages
import com.ai.osmos.internal.ImageAd
import com.ai.osmos.internal.InitFlags
import com.ai.osmos.internal.PipCloseClickAction
import com.ai.osmos.internal.PipFullscreenClickAction
import com.ai.osmos.internal.PipMuteAction
import com.ai.osmos.internal.PlayerViewHelper
import com.ai.osmos.internal.VideoAd
import com.ai.osmos.utils.error.ErrorCallback
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.InteractionType
import kotlin.math.abs

/**
 * The width and height go straight into FrameLayout.LayoutParams, so they are pixel sizes or the
 * MATCH_PARENT/WRAP_CONTENT constants.
 */
class InAppPIPView internal constructor(
    context: Activity,
    cliUbid: String,
    internal val adTracker: AdTracker,
    height: Int,
    width: Int,
    isFullscreen: Boolean,
    imageAd: ImageAd?,
    videoAd: VideoAd?,
    internal val player: ExoPlayer?,
    startPosition: Coordinates?,
    adLabelText: String?,
    adLabelAlignment: Int?,
    onAdClicked: ((Map<String, Any?>) -> Unit)? = null,
    internal var errorCallback: ErrorCallback?,
    adSessionWrapper: AdSessionWrapper? = null,
) : FrameLayout(context, null) {

    /**
     * Runnables posted from init; release removes each one from the message queue so none runs
     * after detach, then empties the list.
     */
    private val pendingCallbacks: ArrayList<Runnable> = arrayListOf()

    /**
     * Assigned only through setImageView or setVideoView, so either may stay uninitialized;
     * release checks videoView with isInitialized before touching it.
     */
    private lateinit var imageView: View

    private lateinit var videoView: View

    /**
     * Offset between the finger's raw screen position and the view's x/y, captured on ACTION_DOWN
     * so the box does not jump to the finger when dragged.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * Raw position at ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f

    /**
     * Always assigned in init, unlike muteButton (only when both a video ad and a player exist)
     * and fullscreenButton (only when not fullscreen); reading either of those in any other case
     * throws UninitializedPropertyAccessException.
     */
    lateinit var closeButton: ImageButton
        private set
    lateinit var muteButton: ImageButton
        private set
    lateinit var fullscreenButton: ImageButton
        private set

    /**
     * Starts true, so the initial mute button shows the "mute" drawable; here it is read only
     * once, in init.
     */
    var muted: Boolean = true

    /**
     * Set through the setOn... methods and set back to null by release.
     */
    internal var onCloseClick: (() -> Unit)? = null
    internal var onMuteToggleClick: (() -> Unit)? = null
    internal var onFullscreenClick: (() -> Unit)? = null

    init {
        // Each control is a 36 dp square.
        val controlSize = PlayerViewHelper.dpToPx(context, 36)

        // The frame is anchored to the parent's bottom-end corner with a 16 dp margin on every
        // side.
        val layoutParams = LayoutParams(width, height).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(
                PlayerViewHelper.dpToPx(context, 16),
                PlayerViewHelper.dpToPx(context, 16), PlayerViewHelper.dpToPx(context, 16),
                PlayerViewHelper.dpToPx(context, 16)
            )
        }

        // The view has not been laid out yet, so its left and top are still 0. These values
        // therefore become translation offsets added to the gravity-based position, not absolute
        // coordinates.
        startPosition?.let {
            x = it.x.toFloat()
            y = it.y.toFloat()
        }

        this.layoutParams = layoutParams

        background = GradientDrawable().apply {
            setCornerRadius(PlayerViewHelper.dpToPx(context, 12).toFloat())
            setColor(Color.BLACK)
        }

        // The close button is created unconditionally, but it is added after the other buttons (at
        // the addView below). Later children draw on top, so it stays uppermost.
        closeButton = PlayerViewHelper.createIconButton(
            context, android.R.drawable.ic_menu_close_clear_cancel, controlSize,
            Gravity.TOP or Gravity.END,
            marginTop = PlayerViewHelper.dpToPx(context, 4),
            marginEnd = PlayerViewHelper.dpToPx(context, 4),
            onClick = PipCloseClickAction(this@InAppPIPView)
        )

        // The mute button exists only when there is both a video ad and a player. Its icon is
        // looked up by drawable name at runtime, and getIdentifier yields 0 if no such drawable
        // exists.
        videoAd?.let {
            if (player != null) {
                val muteIcon =
                    if (muted) "mute" else "unmute"
                muteButton = PlayerViewHelper.createIconButton(
                    context, context.getResources()
                        .getIdentifier(muteIcon, "drawable", context.getPackageName()),
                    controlSize, Gravity.BOTTOM or Gravity.END,
                    marginEnd = PlayerViewHelper.dpToPx(context, 4),
                    marginBottom = PlayerViewHelper.dpToPx(context, 4),
                    onClick = PipMuteAction(
                        pipView = this@InAppPIPView,
                        activity = context,
                        videoAd = videoAd,
                        cliUbid = cliUbid
                    )
                )
                addView(muteButton)
            }

        }

        // There is no fullscreen button when the box is already fullscreen. Its 50 dp end margin
        // places it left of the close button: 4 dp inset plus 36 dp width leaves a 10 dp gap.
        if (!isFullscreen) {
            val fullscreenIcon =
                "fullscreen"

            fullscreenButton = PlayerViewHelper.createIconButton(
                context, context.getResources()
                    .getIdentifier(fullscreenIcon, "drawable", context.getPackageName()),
                controlSize, Gravity.TOP or Gravity.END,
                marginTop = PlayerViewHelper.dpToPx(context, 4),
                marginEnd = PlayerViewHelper.dpToPx(context, 50),
                onClick = PipFullscreenClickAction(this@InAppPIPView)
            )

            addView(fullscreenButton)
        }

        addView(closeButton)


        // The listener consumes down, up and move events, so a tap reaches the click listener set
        // below through performClick in onDragTouch.
        setOnTouchListener { view, event ->
            onDragTouch(view, event)
        }


        // A label is added only for non-null, non-empty text.
        if (!adLabelText.isNullOrEmpty()) {
            val labelView = PlayerViewHelper.createLabel(
                context,
                adLabelText,
                adLabelAlignment
            )
            addView(labelView)

            // Registration is posted so it runs once the view is attached. addAdLabelObstruction
            // does nothing if the view is still detached.
            val labelObstructionRunnable = Runnable {
                addAdLabelObstruction(adSessionWrapper, labelView)
            }
            pendingCallbacks.add(labelObstructionRunnable)
            post(labelObstructionRunnable)
        }

        // Registration is deferred the same way for the buttons, and is also tracked so release
        // can cancel it.
        val buttonObstructionRunnable = Runnable {
            addButtonObstructions(
                adSessionWrapper,
                videoAd,
                isFullscreen
            )
        }
        pendingCallbacks.add(buttonObstructionRunnable)
        post(buttonObstructionRunnable)

        // Set click listener based on ad type
        when {
            // If both ads are given, the image ad wins; if neither is given, no click listener is
            // set.
            imageAd != null -> {
                setOnClickListener {
                    onImageAdClick(
                        onAdClicked,
                        imageAd,
                        cliUbid,
                        adSessionWrapper
                    )
                }
            }

            videoAd != null -> {
                setOnClickListener {
                    onVideoAdClick(
                        onAdClicked,
                        videoAd,
                        cliUbid,
                        adSessionWrapper
                    )
                }
            }
        }
    }

    // Drags the view inside its parent; a touch that barely moves is treated as a click
    private fun onDragTouch(view: View, event: MotionEvent): Boolean {
        // If the parent is not a View, the handler returns false so normal touch handling applies.
        val parentView = view.parent as? View ?: return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dX = event.rawX - view.x
                dY = event.rawY - view.y
                touchStartX = event.rawX
                touchStartY = event.rawY
                true
            }

            MotionEvent.ACTION_UP -> {
                val deltaX = abs(event.rawX - touchStartX)
                val deltaY = abs(event.rawY - touchStartY)
                val clickSlop = 10f
                // A tap must stay under 10 raw pixels on both axes. For example, moving 6 px
                // across and 12 px down counts as a drag, and no click fires.
                if (deltaX < clickSlop && deltaY < clickSlop) {
                    view.performClick()
                }
                true
            }

            MotionEvent.ACTION_MOVE -> {
                val newX = event.rawX - dX
                val newY = event.rawY - dY
                // The box is kept fully inside the parent. For example, parent width 1080 and view
                // width 400 give maxX 680, so newX 900 becomes 680. coerceAtLeast(0) turns the
                // range into 0..0 when the view is larger than the parent.
                val maxX = (parentView.width - view.width).coerceAtLeast(0)
                val maxY = (parentView.height - view.height).coerceAtLeast(0)
                view.x = newX.coerceIn(0f, maxX.toFloat())
                view.y = newY.coerceIn(0f, maxY.toFloat())
                true
            }

            else -> false
        }
    }

    private fun addAdLabelObstruction(adSessionWrapper: AdSessionWrapper?, labelView: TextView) {
        // Registration needs both an attached view and a session; otherwise the label is never
        // registered.
        if (isAttachedToWindow && adSessionWrapper != null) {
            adSessionWrapper.addFriendlyObstruction(
                labelView,
                FriendlyObstructionPurpose.OTHER,
                "Ad label indicator"
            )
        }
    }

    private fun addButtonObstructions(
        adSessionWrapper: AdSessionWrapper?,
        videoAd: VideoAd?,
        isFullscreen: Boolean
    ) {
        // Each condition below matches the one under which that button was created in init, so the
        // lateinit buttons are initialized whenever they are read here.
        if (isAttachedToWindow) {
            if (adSessionWrapper != null) {
                adSessionWrapper.addFriendlyObstruction(
                    closeButton,
                    FriendlyObstructionPurpose.CLOSE_AD,
                    "Close button"
                )
            }
            if (videoAd != null && player != null && adSessionWrapper != null) {
                adSessionWrapper.addFriendlyObstruction(
                    muteButton,
                    FriendlyObstructionPurpose.VIDEO_CONTROLS,
                    "Mute button"
                )
            }
            if (!isFullscreen && adSessionWrapper != null) {
                adSessionWrapper.addFriendlyObstruction(
                    fullscreenButton,
                    FriendlyObstructionPurpose.VIDEO_CONTROLS,
                    "Fullscreen button"
                )
            }
        }
    }

    private fun onImageAdClick(
        onAdClicked: ((Map<String, Any?>) -> Unit)?,
        imageAd: ImageAd,
        cliUbid: String,
        adSessionWrapper: AdSessionWrapper?
    ) {
        // Order of effects: host callback with the mapped ad, then the session's CLICK
        // interaction, then the tracker call with the ad's uclid, the client id and its
        // third-party click trackers.
        onAdClicked?.invoke(AdMappers.adItemToMap(imageAd))
        val trackingId = imageAd.uclid
        val trackingItems = imageAd.elements.thirdPartyClickTrackers
        adSessionWrapper?.sendUserInteraction(InteractionType.CLICK)
        when (adTracker) {
            is AdTracker -> adTracker.trackAdClick(trackingId, cliUbid, trackingItems)
            else -> {
                val message = "Unknown tracker type: " + adTracker.javaClass.simpleName
                if (InitFlags.isInitialized) {
                    Log.d("OSMOS", message)
                }
            }
        }
    }

    private fun onVideoAdClick(
        onAdClicked: ((Map<String, Any?>) -> Unit)?,
        videoAd: VideoAd,
        cliUbid: String,
        adSessionWrapper: AdSessionWrapper?
    ) {
        // Same sequence as onImageAdClick, but with the video ad's uclid and click trackers.
        onAdClicked?.invoke(AdMappers.adItemToMap(videoAd))
        val trackingId = videoAd.uclid
        val trackingItems = videoAd.elements.thirdPartyClickTrackers
        adSessionWrapper?.sendUserInteraction(InteractionType.CLICK)
        when (adTracker) {
            is AdTracker -> adTracker.trackAdClick(trackingId, cliUbid, trackingItems)
            else -> {
                val message = "Unknown tracker type: " + adTracker.javaClass.simpleName
                if (InitFlags.isInitialized) {
                    Log.d("OSMOS", message)
                }
            }
        }
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    /**
     * The video view is inserted at index 0 with MATCH_PARENT size, so controls and label draw
     * over it. Making it non-clickable lets taps fall through to this frame's drag and click
     * handling.
     */
    fun setVideoView(view: View) {
        videoView = view
        videoView.isClickable = false
        videoView.isFocusable = false
        addView(videoView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * The image view is also inserted at index 0 behind the controls, but it keeps its own layout
     * params. FrameLayout falls back to MATCH_PARENT only when the view has none.
     */
    fun setImageView(view: View) {
        imageView = view
        imageView.isClickable = false
        imageView.isFocusable = false
        addView(imageView, 0)
    }

    fun setOnCloseClick(listener: () -> Unit) {
        onCloseClick = listener
    }

    fun setOnMuteToggleClick(listener: () -> Unit) {
        onMuteToggleClick = listener
    }

    fun setOnFullscreenClick(listener: () -> Unit) {
        onFullscreenClick = listener
    }

    override fun onDetachedFromWindow() {
        // release runs before super, while the view and its children are still attached.
        release()
        super.onDetachedFromWindow()
    }

    internal fun release() {
        // Any exception during cleanup is reported through errorCallback as ERROR_UNKNOWN instead
        // of propagating. The image view is not removed here.
        try {

            pendingCallbacks.forEach { runnable ->
                removeCallbacks(runnable)
            }
            pendingCallbacks.clear()

            onCloseClick = null
            onMuteToggleClick = null
            onFullscreenClick = null

            if (::videoView.isInitialized) {
                removeView(videoView)
            }

        } catch (e: Exception) {
            val message = ExceptionMessages.appendExceptionMessage(
                e,
                StringBuilder("Error releasing PIP view: ")
            )
            val error = ApiErrorException("ERROR_UNKNOWN", message, e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        }
    }
}
