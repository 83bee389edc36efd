/*
 * Builds and shows a non-cancelable dialog that holds a video or image ad, with a close button
 * above it, and scales the ad to fit the screen height. showAdPopup sizes the content and picks
 * the dialog position. It then creates an OMID session for the ad type, hands the media to
 * PlayerController or ImageLoader, and shows the dialog only when the context is a live Activity.
 * The close button reports CLOSE to the action listener, finishes the session and dismisses the
 * dialog. The dismiss listener then runs releaseResources, which cancels pending jobs and posted
 * runnables and releases the player. Failures become ApiErrorException and go to errorCallback.
 */
package com.ai.osmos.internal

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.media3.ui.AspectRatioFrameLayout
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import com.iab.omid.library.osmosai.adsession.CreativeType
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class AdPopupController(private val scope: CoroutineScope,
        adTracker: AdTracker) {

    /**
     * Both loaders share the constructor's scope and tracker, so any work they launch runs on the
     * caller's scope.
     */
    internal val imageLoader = ImageLoader(scope, adTracker)
    internal val playerController = PlayerController(scope, adTracker)
    /**
     * Session of the current ad, created in showAdPopup from the creative type and finished either
     * by the close button or through safeRelease.
     */
    private var omidSession: AdSessionWrapper? = null
    /**
     * Set only by the close button after it has finished the session. releaseResources then passes
     * null to safeRelease instead of the session.
     */
    private var closed = false
    /**
     * Set when a video ad is shown. It makes the close button finish the session through
     * playerController rather than calling finish directly.
     */
    private var isVideoAd = false
    /**
     * Assigned only after content is built for a supported ad type. The dismiss listener sets it
     * back to null.
     */
    internal var dialog: Dialog? = null
    /**
     * Jobs launched on scope for this popup. releaseResources cancels and clears them.
     */
    private val activeJobs = mutableListOf<Job>()
    var errorCallback: ErrorCallback? = null

    /** Set once the dialog is shown; the view clears it when it releases the popup. */
    var isShowing = false

    /**
     * The ad's action listener; the close button passes it the ad map, CLOSE, 0f and null.
     */
    private var actionListener: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)? =
        null

    /**
     * Ad from the latest showAdPopup call. The close button reads it to build the map sent with
     * CLOSE.
     */
    private var currentAd: AdConfig? = null
    /**
     * Each runnable is kept with the view it was posted to, so releaseResources can remove any
     * that have not run yet.
     */
    private val pendingRunnables = mutableListOf<Pair<View, Runnable>>()

    /**
     * Returns nothing; any failure while building or showing is reported through errorCallback
     * rather than thrown.
     */
    fun showAdPopup(
        context: Context, ad: AdConfig, cliUbid: String, requestedHeight: Int, requestedWidth: Int,
        pos: Int?, positionCoordinates: Coordinates?, adLabelText: String?,
        adLabelAlignment: Int?, clickListener: ((Map<String, Any?>) -> Unit)?,
        showListener: ((Map<String, Any?>, String) -> Unit)?,
        actionListener: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?,
        closeButtonDelaySeconds: Int?
    ) {
        this.actionListener = actionListener
        currentAd = ad

        try {
            // Worked example: with dpToPx giving 72 and 20, a screen height of 2000 leaves 1908. A
            // 1200x2400 request then scales by 1908/2400 = 0.795 to 954x1908, and ads no taller
            // than 1908 keep scale 1.0.
            val closeButtonSize = PlayerViewHelper.dpToPx(context, 36)
            val closeButtonMargin = PlayerViewHelper.dpToPx(context, 10)
            val screenHeight = PlayerViewHelper.getScaledScreenSize(null, null).second
            val availableScreenHeight = screenHeight - closeButtonSize - closeButtonMargin
            val scaleFactor = if (requestedHeight > availableScreenHeight) {
                availableScreenHeight.toFloat() / requestedHeight.toFloat()
            } else 1.0f
            val scaledWidth = (requestedWidth * scaleFactor).toInt()
            val scaledHeight = (requestedHeight * scaleFactor).toInt()
            // The window height adds the close button row and its margin back to the media height;
            // in the example, 1908 + 72 + 20 = 2000.
            val finalContentHeight = scaledHeight + closeButtonSize + closeButtonMargin


            val dialog = Dialog(context).apply {
                window?.apply {
                    setLayout(scaledWidth, finalContentHeight)
                    setBackgroundDrawableResource(android.R.color.transparent)

                    val layoutParams = attributes

                    // Explicit coordinates apply only when both x and y are nonzero; a zero on
                    // either axis, or no coordinates at all, falls back to gravity.
                    positionCoordinates.let { coordinates ->
                        if (coordinates != null && coordinates.x != 0 && coordinates.y != 0) {
                            layoutParams.gravity = Gravity.TOP or Gravity.START
                            layoutParams.x = coordinates.x
                            layoutParams.y = coordinates.y

                        } else {
                            // Only BOTTOM or CENTER is honoured; null, TOP or any other value
                            // falls back to CENTER.
                            val gravity = pos.takeIf { it == Gravity.BOTTOM || it == Gravity.CENTER } ?: Gravity.CENTER
                            setGravity(gravity)

                        }
                    }
                    attributes = layoutParams
                }
                // The back key cannot cancel the dialog, so the close button's dismiss is the exit
                // built here.
                setCancelable(false)
            }

            val contentLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(scaledWidth, finalContentHeight)
            }


            // INVISIBLE keeps the button's space in the vertical layout, so the media does not
            // shift when the button appears.
            val closeButton = ImageButton(context).apply {
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                background = null
                visibility = View.INVISIBLE
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    closeButtonSize
                ).apply {
                    gravity = Gravity.END
                    bottomMargin = closeButtonMargin
                }

                setOnClickListener {
                    try {
                        currentAd?.let { ad ->
                            this@AdPopupController.actionListener?.invoke(AdMappers.adItemToMap(ad), VideoActionType.CLOSE, 0f, null)
                        }

                        // Video sessions are finished through the player controller; image
                        // sessions are finished directly.
                        if (isVideoAd) {
                            playerController.finishOmidSessionFor(omidSession)
                        } else {
                            omidSession?.finish()
                        }
                        closed = true

                    } catch (e: Exception) {
                        reportError(
                            "Error during close button session cleanup: ${e.message}",
                            ErrorCode.UNKNOWN,
                            e
                        )

                    } finally {

                        // Dismiss runs in finally, so the popup closes even if the listener or
                        // session cleanup throws, and the dismiss listener then releases
                        // resources.
                        dialog.dismiss()
                    }
                }
            }
            contentLayout.addView(closeButton)

            // The job is tracked in activeJobs so that releaseResources, or an early exit below,
            // can cancel it before it reveals the button.
            val showButtonJob = scope.launch {
                showAfterDelay(closeButtonDelaySeconds, closeButton)
            }.also { activeJobs.add(it) }

            when (ad.type) {
                AdType.VIDEO -> {
                    // A type that says VIDEO but is not a VideoAd throws here, and the outer catch
                    // reports it.
                    ad as VideoAd
                    omidSession = OmidSessionFactory.createSession(context, CreativeType.VIDEO, ad.uclid, ad.elements.verificationScripts)
                    isVideoAd = true

                    val videoView = playerController.createVideoLayout(
                        context = context,
                        videoAd = ad,
                        inPixels = true,
                        width = scaledWidth,
                        height = scaledHeight,
                        cliUbid = cliUbid,
                        clickListener = clickListener,
                        callback = showListener,
                        progressCallback = actionListener,
                        adSessionWrapper = omidSession,
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                    )

                    // The media keeps the scaled size, while the window also holds the close
                    // button row.
                    val mediaParams = LinearLayout.LayoutParams(scaledWidth, scaledHeight)

                    if (adLabelText?.isNotEmpty() == true) {

                        val containerResult = PlayerViewHelper.createLabeledLayout(
                            context = context,
                            label = adLabelText,
                            gravity = adLabelAlignment,
                            width = scaledWidth,
                            height = scaledHeight,
                            imageView = null,
                            frame = videoView,
                            fillWidth = true
                        )

                        containerResult.container.layoutParams = mediaParams
                        contentLayout.addView(containerResult.container)

                        // Registers the label and close button as friendly obstructions once the layout is attached
                        val runnable = Runnable {
                            // If the popup was dismissed before this runs, the view is detached
                            // and no obstruction is registered.
                            if (contentLayout.isAttachedToWindow) {
                                omidSession?.addFriendlyObstruction(
                                    containerResult.adLabel,
                                    FriendlyObstructionPurpose.OTHER,
                                    "Ad label indicator"
                                )
                                omidSession?.addFriendlyObstruction(
                                    closeButton,
                                    FriendlyObstructionPurpose.CLOSE_AD,
                                    "Close button"
                                )
                            }
                        }
                        // Kept so releaseResources can unpost it if the dialog is dismissed first.
                        pendingRunnables.add(Pair(contentLayout, runnable))
                        contentLayout.post(runnable)
                    } else {
                        contentLayout.addView(videoView)

                        val runnable = Runnable {
                            // Same attach check as in the labeled branch; only the close button is
                            // registered here, since there is no label.
                            if (contentLayout.isAttachedToWindow) {
                                omidSession?.addFriendlyObstruction(
                                    closeButton,
                                    FriendlyObstructionPurpose.CLOSE_AD,
                                    "Close button"
                                )
                            }
                        }
                        pendingRunnables.add(Pair(contentLayout, runnable))
                        contentLayout.post(runnable)
                    }

                    dialog.setContentView(contentLayout)
                }

                AdType.IMAGE -> {
                    // As in the video branch, a mismatched type throws here and is reported by the
                    // outer catch.
                    ad as ImageAd
                    omidSession = OmidSessionFactory.createSession(context, CreativeType.NATIVE_DISPLAY, ad.uclid, ad.elements.verificationScripts)

                    val imageView = ImageLoader.createScaledImageView(context, scaledWidth, scaledHeight, true)


                    val imageParams = LinearLayout.LayoutParams(scaledWidth, scaledHeight)

                    // Without a label, a resize acts on the bare image view.
                    var resizeTarget: View = imageView

                    if (adLabelText?.isNotEmpty() == true) {
                        val containerResult = PlayerViewHelper.createLabeledLayout(
                            context = context,
                            label = adLabelText,
                            gravity = adLabelAlignment,
                            width = scaledWidth,
                            height = scaledHeight,
                            imageView = imageView,
                            frame = null,
                            fillWidth = true
                        )

                        containerResult.container.layoutParams = imageParams
                        contentLayout.addView(containerResult.container)
                        // With a label, resizeTarget is the outer container, so a resize acts on the
                        // label and image together.
                        resizeTarget = containerResult.container

                        val runnable = Runnable {
                            if (contentLayout.isAttachedToWindow) {
                                omidSession?.addFriendlyObstruction(
                                    containerResult.adLabel,
                                    FriendlyObstructionPurpose.OTHER,
                                    "Ad label indicator"
                                )
                                omidSession?.addFriendlyObstruction(
                                    closeButton,
                                    FriendlyObstructionPurpose.CLOSE_AD,
                                    "Close button"
                                )
                            }
                        }
                        pendingRunnables.add(Pair(contentLayout, runnable))
                        contentLayout.post(runnable)
                    } else {
                        // The unlabeled image gets the scaled size directly, since no container
                        // wraps it.
                        contentLayout.addView(imageView.apply { layoutParams = imageParams })


                        val runnable = Runnable {
                            if (contentLayout.isAttachedToWindow) {
                                omidSession?.addFriendlyObstruction(
                                    closeButton,
                                    FriendlyObstructionPurpose.CLOSE_AD,
                                    "Close button"
                                )
                            }
                        }
                        pendingRunnables.add(Pair(contentLayout, runnable))
                        contentLayout.post(runnable)
                    }

                    dialog.setContentView(contentLayout)

                    // The content is set before the load starts. onSizeReady gets the scaled
                    // width, the available height limit and the close-button spacing, so the popup
                    // can be resized once the image's real size is known.
                    imageLoader.loadImage(
                        imageAd = ad,
                        imageView = imageView,
                        cliUbid = cliUbid,
                        autoStart = false,
                        session = omidSession,
                        onClick = PopupImageClickForwarder(clickListener, ad),
                        onSizeReady = PopupResizeCallback(
                            width = scaledWidth,
                            maxHeight = availableScreenHeight,
                            topPadding = closeButtonSize,
                            bottomPadding = closeButtonMargin,
                            targetViewRef = Ref.ObjectRef<View>().also { it.element = resizeTarget },
                            imageView = imageView,
                            contentLayout = contentLayout,
                            dialog = dialog
                        )
                    )
                }

                else
                    -> {
                    // No session or dialog content exists yet, so only the close-button job needs
                    // cancelling before returning; the dialog is never stored or shown.
                    reportError("Unsupported AdType: ${ad.type}", ErrorCode.CONFIGURATION_ERROR, null)
                    showButtonJob.cancel()
                    activeJobs.remove(showButtonJob)
                    return
                }
            }

            // Stored only for supported types, after all content is attached.
            this@AdPopupController.dialog = dialog

            // Any dismissal, whether from the close button or elsewhere, clears the stored dialog
            // and runs releaseResources.
            dialog.setOnDismissListener { dialogInterface ->
                this@AdPopupController.dialog = null
                releaseResources()
            }

            val activity = (context as? Activity)
            // A finishing or destroyed Activity, or a non-Activity context, cannot host the
            // dialog, so the popup is skipped instead of shown.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                dialog.show()
                isShowing = true
                val map = AdMappers.adItemToMap(ad)
                // showListener is called only after dialog.show() returns, with the ad map and the
                // ad id as a string.
                showListener?.invoke(map, ad.id.toString())
            } else {
                // On this path no dismiss will happen, so cleanup is done here directly.
                showButtonJob.cancel()
                activeJobs.remove(showButtonJob)
                releaseResources()
            }

        } catch (e: Exception) {
            // Catches failures from sizing, layout, session creation and the type casts; nothing
            // is shown in that case.
            reportError(
                "Failed to show interstitial popup: ${e.message}",
                ErrorCode.UNKNOWN,
                e
            )
        }
    }

    /**
     * Wraps the code and message in ApiErrorException; does nothing when no errorCallback is set.
     */
    fun reportError(message: String, errorType: ErrorCode, cause: Exception?) {
        val error = ApiErrorException(errorType.code, message, cause)
        errorCallback?.onError(error.errorCode, error.errorMessage, error)

    }

    /**
     * Called from the dismiss listener and from the skipped-show path. Failures are reported
     * rather than thrown.
     */
    fun releaseResources() {
        try {
            // Removes posted obstruction runnables that have not yet run, so none fires against a
            // closed popup.
            pendingRunnables.forEach { (view, runnable) ->
                view.removeCallbacks(runnable)
            }
            pendingRunnables.clear()

            activeJobs.forEach { it.cancel() }
            activeJobs.clear()

            // When the close button has already finished the session, the session is not passed
            // again.
            if (closed) {
                playerController.safeRelease(null)

            } else {
                playerController.safeRelease(omidSession)
            }

            playerController.safeRelease(null)
            // Replaces the image load callback with a no-op adapter, so late image events after
            // release go nowhere.
            imageLoader.loadCallback = ImageAdCallbackAdapter(NoOpCallback)

        } catch (e: Exception) {
            reportError(
                "Error during resource cleanup: ${e.message}",
                ErrorCode.UNKNOWN,
                e
            )
        }
    }

}
