/*
 * Builds the view tree for a PDA ad: a white FrameLayout holding a media area (one image, one
 * video or a sideways carousel) and a RecyclerView of products, either stacked or side by side,
 * with a tag badge and a text label drawn over both. The vertical and horizontal builders size the
 * root against limits derived from the screen and hand media work to createAdView. They also pass
 * this factory to ProductAdapter and PdaCarouselAdapter, so those adapters share its helpers. Each
 * builder catches its own exceptions, reports them through reportError to errorCallback, and
 * returns an empty view instead of throwing. trackImpressionWhenDrawn sends a product impression
 * once its view is visible, and destroy releases players and drops callbacks at teardown.
 */
package com.ai.osmos.internal

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.CoroutineScope

/**
 * scope and config are used only to build the helpers below. adTracker is also kept as a property,
 * and trackImpressionWhenDrawn sends product impressions through it.
 */
internal class PdaAdViewFactory(
    scope: CoroutineScope,
    internal val adTracker: AdTracker,
    config: AdsConfig
) {
    /**
     * One instance serves every view this factory builds. Each ProductAdapter receives it, and
     * both destroy and clearReferences release it.
     */
    internal val nativeAdViewFactory = NativeAdViewFactory(scope, adTracker, config)
    /**
     * Loads the single-image banner and installs its click listener. Its loadCallback is nulled on
     * teardown.
     */
    internal val imageLoader       = ImageLoader(scope, adTracker)
    /**
     * Builds the single-video layout and is handed to PlayerViewHelper.updateCenteredItem by the
     * carousel's scroll listener. destroy calls releaseAllPlayers on it.
     */
    internal val videoRenderer     = PlayerController(scope, adTracker)
    /**
     * Receives every error this factory reports. While it is null, reportError discards errors.
     * clearReferences resets it.
     */
    var errorCallback: ErrorCallback? = null

    /**
     * Releases the native factory and the players first, then detaches callbacks. Any exception is
     * caught and reported, but it reaches the owner only if it is thrown before clearReferences
     * nulls errorCallback.
     */
    fun destroy() {
        try {
            nativeAdViewFactory.release()
            videoRenderer.releaseAllPlayers()
            imageLoader.loadCallback = null
            videoRenderer.errorCallback = null
            clearReferences()
        } catch (e: Exception) {
            reportError("Error during cleanup: ${e.message}", ErrorCode.UNKNOWN, e)
        }
    }

    /**
     * Nulls the four callbacks and releases the native factory. Because destroy calls this last,
     * the native factory is released twice on that path. Calling this on its own drops references
     * but leaves the players running.
     */
    internal fun clearReferences() {
        errorCallback = null
        nativeAdViewFactory.errorCallback = null
        nativeAdViewFactory.release()
        imageLoader.loadCallback = null
        videoRenderer.errorCallback = null
    }


    /**
     * Stacks the media area above the product list in one column. The root's width comes from
     * adWidthDp and is clamped to the width limit, while its height is WRAP_CONTENT, so the total
     * height follows the media plus the product list. A non-empty media value takes priority over
     * carousel cards. With neither, only products, tag and label are shown. Any exception,
     * including a media entry with a value but a null type, yields an empty FrameLayout and a
     * PARSING_ERROR report.
     */
    fun createVerticalAdView(
        context: Context,
        pdaAdData: PdaAd,
        adWidthDp: Int,
        adHeightDp: Int?,
        customStyle: PDAAdCustomStyle?,
        adLabel: String?,
        adLabelGravity: Int?,
        tagIndicatorView: View?,
        onViewLoad: ((Map<String, Any?>, String) -> Unit)? = null,
        onAdClick: ((Map<String, Any?>, Any?, Any?) -> Unit)? = null,
        onItemClick: ((Map<String, Any?>) -> Unit)? = null,
        onVideoEvent: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)? = null
    ): FrameLayout {
        return try {
            // Both limits are in pixels, since every dp value is converted with dpToPx before it
            // is compared with them.
            val (screenWidth, screenHeight) = PlayerViewHelper.getScaledScreenSize(0.97f, 0.8f)

            // Container total width derived from provided adWidthDp (dp) but clamped to screen width
            val containerDesiredWidth =
                PlayerViewHelper.dpToPx(
                    context, adWidthDp
                ).coerceAtMost(
                    screenWidth
                )

            // True when the style asks for a banner larger than the screen (sizes in dp)
            val isBannerOversized = customStyle != null &&
                (PlayerViewHelper.dpToPx(context, customStyle.bannerWidth ?: 0) > screenWidth ||
                    PlayerViewHelper.dpToPx(context, customStyle.bannerHeight ?: 0) > screenHeight)

            // Image height from the requested dp value, falling back to the screen height, clamped to screen width
            val imageHeightPx = adHeightDp?.let {
                PlayerViewHelper.dpToPx(context, it)
            } ?: screenHeight

            // Example: adHeightDp null with limits of 1000 x 1800 px starts the height at 1800 and
            // clamps it to 1000.
            val finalImageHeight = imageHeightPx.coerceAtMost(screenWidth)

            FrameLayout(context).apply {
                // The root has a fixed width and a free height. Unlike the horizontal builder, it
                // places no cap on total height.
                layoutParams = ViewGroup.LayoutParams(containerDesiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                setBackgroundColor(Color.WHITE)

                // Parent vertical container
                val verticalContainer = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }

                // Tag view
                val tagView = createTagBadgeView(context, tagIndicatorView)

                // Create the top banner/media view
                val topView: View? = if (!pdaAdData.elements.media?.value.isNullOrEmpty()) {
                    // adType is taken straight from the media type, so a null type throws here and
                    // falls to the outer catch. A type other than IMAGE, VIDEO or CAROUSEL yields
                    // an empty padded frame.
                    createAdView(
                        context = context,
                        pdaAdData = pdaAdData,
                        adType = pdaAdData.elements.media?.type!!,
                        isBannerOversized = isBannerOversized,
                        isVertical = true,
                        containerWidth = containerDesiredWidth,
                        imageHeight = finalImageHeight,
                        bannerWidth = customStyle?.bannerWidth,
                        bannerHeight = customStyle?.bannerHeight,
                        onViewLoad = onViewLoad,
                        onAdClick = onAdClick,
                        onVideoEvent = onVideoEvent
                    )
                } else if (pdaAdData.elements.carouselCards.isNotEmpty()) {
                    // This branch runs only when the media value is null or empty. The fixed
                    // CAROUSEL type makes createAdView build the card list.
                    createAdView(
                        context = context,
                        pdaAdData = pdaAdData,
                        adType = "CAROUSEL",
                        isBannerOversized = isBannerOversized,
                        isVertical = true,
                        containerWidth = containerDesiredWidth,
                        imageHeight = finalImageHeight,
                        bannerWidth = customStyle?.bannerWidth,
                        bannerHeight = customStyle?.bannerHeight,
                        onViewLoad = onViewLoad,
                        onAdClick = onAdClick,
                        onVideoEvent = onVideoEvent
                    )
                } else null

                // Add the top view to the vertical container (NOT as child of outer frame)
                topView?.apply {
                    // These params replace the fixed-size ones createAdView assigned, so the frame
                    // is measured as WRAP_CONTENT and centred horizontally in the column.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_HORIZONTAL }
                    verticalContainer.addView(this)
                }

                // Product recycler (appears below the image). We allow it to wrap content height.
                // RecyclerView.HORIZONTAL lays the products out horizontally
                val recyclerView = RecyclerView(context)
                // Only an exact HORIZONTAL (0) selects horizontal. A null style or any other value
                // gives a vertical list.
                if (customStyle?.productScrollDirection == RecyclerView.HORIZONTAL) {
                    // A horizontal list wraps its width, so a short row keeps its content width
                    // instead of filling the column.
                    LinearLayoutManager(context, RecyclerView.HORIZONTAL, false).also {
                        recyclerView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        recyclerView.layoutManager = it
                    }
                } else {
                    // A vertical list fills the column width, and its height wraps its rows within
                    // whatever height the root's parent allows.
                    LinearLayoutManager(context, RecyclerView.VERTICAL, false).also {
                        recyclerView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        recyclerView.layoutManager = it
                    }
                }

                // The adapter receives this factory and the shared nativeAdViewFactory. The same
                // onViewLoad given to the media is also handed to it as onLoadedListener.
                recyclerView.adapter = ProductAdapter(
                    this@PdaAdViewFactory,
                    context = context,
                    pdaAdData = pdaAdData,
                    productList = pdaAdData.elements.productList,
                    adCustomStyle = customStyle,
                    nativeAdViewFactory = nativeAdViewFactory,
                    onItemClickListener = onItemClick,
                    onLoadedListener = onViewLoad
                )

                // Add recycler directly to vertical container
                verticalContainer.addView(recyclerView)

                // Finally add verticalContainer to root FrameLayout
                addView(verticalContainer)

                // Add overlays (tag) last so they appear above
                addView(tagView)

                // Add the label overlay view on top of everything
                val labelView = createLabelView(context, adLabel, adLabelGravity)
                addView(labelView)
            }
        } catch (e: Exception) {
            // Any failure in this build returns an empty, unsized FrameLayout, so the caller still
            // has a view to attach.
            reportError("Error creating vertical PDA ad view: ${e.message}", ErrorCode.PARSING_ERROR, e)
            FrameLayout(context)
        }
    }


    /**
     * Places the media in the left half and the product list beside it in one row. Unlike the
     * vertical builder, the root gets a fixed height: adHeightDp converted to pixels, or the
     * height limit, then clamped to the width limit. Example: limits of 1000 x 1800 px, an
     * adWidthDp that converts to 1200 px and no adHeightDp give a 1000 x 1000 px root with a 500
     * px media half. Failures return an empty FrameLayout, as in the vertical builder.
     */
    fun createHorizontalAdView(
        context: Context,
        pdaAdData: PdaAd,
        adWidthDp: Int,
        adHeightDp: Int?,
        customStyle: PDAAdCustomStyle?,
        adLabel: String?,
        adLabelGravity: Int?,
        tagIndicatorView: View?,
        onViewLoad: ((Map<String, Any?>, String) -> Unit)? = null,
        onAdClick: ((Map<String, Any?>, Any?, Any?) -> Unit)? = null,
        onItemClick: ((Map<String, Any?>) -> Unit)? = null,
        onVideoEvent: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)? = null
    ): FrameLayout {
        return try {

            val (screenWidth, screenHeight) = PlayerViewHelper.getScaledScreenSize(0.97f, 0.8f)

            // Container layout params
            val containerWidth = PlayerViewHelper.dpToPx(context, adWidthDp).coerceAtMost(screenWidth)

            // True when the style asks for a banner larger than the screen
            val isBannerOversized = customStyle != null &&
                (PlayerViewHelper.dpToPx(context, customStyle.bannerWidth ?: 0) > screenWidth ||
                    PlayerViewHelper.dpToPx(context, customStyle.bannerHeight ?: 0) > screenHeight)

            // The height is clamped against the width limit, not the height limit, so the root is
            // never taller than that width.
            val containerHeight = (adHeightDp?.let {
                PlayerViewHelper.dpToPx(context, it)
            } ?: screenHeight).coerceAtMost(screenWidth)

            FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(containerWidth, containerHeight)
                setBackgroundColor(Color.WHITE)

                val horizontalContainer = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }

                val tagView = createTagBadgeView(context, tagIndicatorView)

                // Precedence is the same as in the vertical builder: a non-empty media value
                // first, then carousel cards, otherwise no media.
                val mediaView: View? = if (pdaAdData.elements.media?.value.isNullOrEmpty().not()) {
                    // createAdView receives half the root width, and with isVertical false it uses
                    // that half as both the frame width and the image width.
                    createAdView(
                        context = context,
                        pdaAdData = pdaAdData,
                        adType = pdaAdData.elements.media?.type!!,
                        isBannerOversized = isBannerOversized,
                        isVertical = false,
                        containerWidth = containerWidth / 2,
                        imageHeight = containerHeight,
                        bannerWidth = customStyle?.bannerWidth,
                        bannerHeight = customStyle?.bannerHeight,
                        onViewLoad = onViewLoad,
                        onAdClick = onAdClick,
                        onVideoEvent = onVideoEvent
                    )
                } else if (pdaAdData.elements.carouselCards.isNotEmpty()) {
                    createAdView(
                        context = context,
                        pdaAdData = pdaAdData,
                        adType = "CAROUSEL",
                        isBannerOversized = isBannerOversized,
                        isVertical = false,
                        containerWidth = containerWidth / 2,
                        imageHeight = containerHeight,
                        bannerWidth = customStyle?.bannerWidth,
                        bannerHeight = customStyle?.bannerHeight,
                        onViewLoad = onViewLoad,
                        onAdClick = onAdClick,
                        onVideoEvent = onVideoEvent
                    )
                } else null

                mediaView?.apply {
                    // Fixes the media at half width and full root height, overriding the params
                    // createAdView set. The product list takes the row space to its right.
                    layoutParams = LinearLayout.LayoutParams(
                        containerWidth / 2,
                        containerHeight
                    ).apply { gravity = Gravity.CENTER_VERTICAL }
                    horizontalContainer.addView(this)
                }

                // Recycler view for products; RecyclerView.HORIZONTAL lays them out horizontally
                val recyclerView = RecyclerView(context)
                if (customStyle?.productScrollDirection == RecyclerView.HORIZONTAL) {
                    LinearLayoutManager(context, RecyclerView.HORIZONTAL, false).also {
                        // Horizontal products wrap their width and fill the row height beside the
                        // media.
                        recyclerView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        recyclerView.layoutManager = it
                    }
                } else {
                    LinearLayoutManager(context, RecyclerView.VERTICAL, false).also {
                        // A MATCH_PARENT width inside a horizontal LinearLayout takes whatever
                        // width is left after the media half.
                        recyclerView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        recyclerView.layoutManager = it
                    }
                }
                // The adapter is wired the same way as in the vertical builder. Only the layout
                // manager and the sizing differ.
                recyclerView.adapter = ProductAdapter(
                    this@PdaAdViewFactory,
                    context = context,
                    pdaAdData = pdaAdData,
                    productList = pdaAdData.elements.productList,
                    adCustomStyle = customStyle,
                    nativeAdViewFactory = nativeAdViewFactory,
                    onItemClickListener = onItemClick,
                    onLoadedListener = onViewLoad
                )
                horizontalContainer.addView(recyclerView)

                addView(horizontalContainer)

                // Add overlays (tag) last so they appear above
                addView(tagView)

                // Add the label overlay view on top of everything
                val labelView = createLabelView(context, adLabel, adLabelGravity)
                addView(labelView)

            }
        } catch (e: Exception) {
            reportError("Error creating horizontal PDA ad view: ${e.message}", ErrorCode.PARSING_ERROR, e)
            FrameLayout(context)
        }
    }

    /**
     * Defers the product impression to the first pre-draw pass in which the view is visible on
     * screen. While the view is off screen, the listener stays registered and checks again on
     * every frame. productAdView.tag holds the listener currently pending for the view, so any
     * other value stored in that tag is overwritten.
     */
    fun trackImpressionWhenDrawn(productAdView: FrameLayout, product: NativeAd, cliUbid: String) {
        val observer = productAdView.viewTreeObserver
        // A dead observer cannot take listeners, so in that case nothing is registered and this
        // call never sends an impression.
        if (observer.isAlive) {
            // Declared before it is assigned so the lambda can refer to itself when it removes
            // itself.
            lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                try {
                    if (productAdView.isViewVisibleOnScreen()) {
                        // A null uclid sends no impression, but the listener is still removed
                        // below, so that view is never tracked.
                        product.uclid?.let { adTracker.trackImpression(it, cliUbid) }
                        // Removal goes through the view's current observer rather than the
                        // captured one, because a ViewTreeObserver fetched earlier can stop being
                        // alive once the view is attached.
                        productAdView.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                    }
                } catch (e: Exception) {
                    // The error is reported, and the listener is then removed so a repeating
                    // failure does not report on every frame.
                    reportError("Error tracking product impression: ${e.message}", ErrorCode.UNKNOWN, e)
                    // Clean up listener even if there's an error
                    productAdView.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                }
                // Returning true lets the current frame draw, whether or not the impression fired.
                true
            }
            // A rebound cell drops the listener still pending for its previous product, so only
            // the product it now shows is tracked.
            (productAdView.tag as? ViewTreeObserver.OnPreDrawListener)?.let { observer.removeOnPreDrawListener(it) }
            // The tag is stored before registration, so a later call for the same view finds this
            // listener and removes it.
            productAdView.tag = preDrawListener
            observer.addOnPreDrawListener(preDrawListener)
        }
    }

    /**
     * Wraps the code and message in ApiErrorException together with the original exception, then
     * passes the code, the message and the wrapper to errorCallback.
     */
    fun reportError(message: String, errorCode: ErrorCode, exception: Exception? = null) {
        val error = ApiErrorException(errorCode.code, message, exception)
        errorCallback?.onError(error.errorCode, error.errorMessage, error)
    }

    /**
     * Always returns a TextView, so callers can add it without checks. When adLabel has text, the
     * view is a visible label on a grey background. Otherwise it is a GONE placeholder that takes
     * no space.
     */
    private fun createLabelView(context: Context, adLabel: String?, adLabelGravity: Int?): TextView {
        return try {
            // A null gravity means top-start.
            val labelGravity = adLabelGravity ?: (Gravity.TOP or Gravity.START)
            if (!adLabel.isNullOrEmpty()) {
                // Only an exact Gravity.CENTER is remapped to top-start. Combined values such as
                // CENTER_VERTICAL or END pass through unchanged.
                TextView(context).apply {
                    text = adLabel
                    setTextColor(Color.WHITE)
                    textSize = 14f
                    setBackgroundColor(Color.parseColor("#66808080"))
                    // The padding and margins are raw pixels, not dp.
                    setPadding(5, 5, 5, 5)
                    // A centred label falls back to the top-start corner
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        if (labelGravity == Gravity.CENTER) Gravity.TOP or Gravity.START else labelGravity
                    ).apply {
                        setMargins(5, 5, 5, 5)
                    }
                }
            } else {
                // A null or empty label still gets FrameLayout params, so adding the hidden view
                // to the root works.
                TextView(context).apply {
                    text = ""
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            // The fallback is the same hidden placeholder, so a label failure does not stop the ad
            // from being built.
            reportError("Error setting ad label: ${e.message}", ErrorCode.PARSING_ERROR, e)
            TextView(context).apply {
                text = ""
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                visibility = View.GONE
            }
        }
    }

    /**
     * Builds the media frame for one of three types. The width and height come from the style's
     * banner size, else the media's own size, else the container, and are capped at containerWidth
     * and imageHeight. Example: no banner size, media 1200 x 700, containerWidth 1000 and
     * imageHeight 600 give adWidth 1000 and adHeight 600. In the vertical case the frame itself
     * keeps the uncapped 700. Both builders replace the frame's params after this returns.
     */
    private fun createAdView(
        context: Context,
        pdaAdData: PdaAd,
        adType: String,
        isBannerOversized: Boolean,
        isVertical: Boolean,
        containerWidth: Int,
        imageHeight: Int,
        bannerWidth: Int?,
        bannerHeight: Int?,
        onViewLoad: ((Map<String, Any?>, String) -> Unit)? = null,
        onAdClick: ((Map<String, Any?>, Any?, Any?) -> Unit)? = null,
        onVideoEvent: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)? = null
    ): FrameLayout {
        return try {
            val requestedHeight = bannerHeight ?: pdaAdData.elements.media?.height
            val adWidth = (bannerWidth ?: pdaAdData.elements.media?.width ?: containerWidth).coerceAtMost(containerWidth)
            val adHeight = (requestedHeight ?: imageHeight).coerceAtMost(imageHeight)

            FrameLayout(context).apply {
                val finalWidth = if (isVertical) adWidth else containerWidth
                val finalHeight = if (isVertical && requestedHeight != null) requestedHeight else ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams = ViewGroup.LayoutParams(finalWidth, finalHeight)
                // The 10 px padding lies inside the frame, so a MATCH_PARENT child is 20 px
                // narrower and shorter than the frame.
                setPadding(10, 10, 10, 10)

                when (adType) {
                    "IMAGE" -> {
                        // The vertical case uses the capped adWidth. The horizontal case ignores
                        // banner and media widths and fills the width it was given.
                        val imageWidth = if (isVertical) adWidth else containerWidth
                        // The ImageAd carries the PDA's ids and tracking URLs along with the size
                        // chosen here.
                        val imageAd = createImageAdData(pdaAdData, imageWidth, adHeight, null)
                        val imageView = ImageLoader.createScaledImageView(
                            context,
                            width = imageWidth,
                            height = adHeight,
                            isBannerOversized
                        )
                        imageView.layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // FIT_CENTER keeps the whole image visible inside the padded frame and
                        // leaves empty bands when the aspect ratios differ.
                        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        // The PDA's impression is tracked once, by its container (PdaAdController), so the
                        // banner image is loaded without an impression of its own; its tap is still tracked.
                        imageLoader.loadImageFromUrl(imageAd.elements.value ?: "", imageView)
                        // A null cliUbid becomes an empty string. With no onAdClick, the listener
                        // is given a null onClick.
                        imageLoader.setClickListener(
                            imageAd = imageAd,
                            imageView = imageView,
                            cliUbid = pdaAdData.cliUbid ?: "",
                            onClick = onAdClick?.let { PdaAdClickForwarder(it, pdaAdData) }
                        )
                        addView(imageView)
                    }

                    "VIDEO" -> {

                        // The horizontal builder already passes half its root, and this branch
                        // halves that width again, so a 1000 px root gives a 250 px video width.
                        val videoWidth = if (isVertical) adWidth else containerWidth / 2
                        val videoAdData = createVideoAdData(pdaAdData, videoWidth, adHeight, null)

                        // onViewLoad and onVideoEvent go straight to the player controller, and no
                        // session wrapper is attached.
                        val videoLayout = videoRenderer.createVideoLayout(context,
                            videoAd = videoAdData,
                            inPixels = false,
                            width  = videoWidth,
                            height =  adHeight,
                            cliUbid = pdaAdData.cliUbid ?: "",
                            clickListener = onAdClick?.let { PdaAdClickForwarder(it, pdaAdData) },
                            onViewLoad,
                            onVideoEvent,
                            adSessionWrapper = null,
                            0
                        )
                        // The video layout is stretched to the padded frame. The width and height
                        // above shape only the VideoAd data and the arguments of this call.
                        videoLayout.layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        addView(videoLayout)
                    }

                    "CAROUSEL" -> {
                        // The carousel scrolls sideways whatever the ad's orientation.
                        val recyclerView = RecyclerView(context)
                        val horizontalLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

                        recyclerView.layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER_VERTICAL
                        }

                        recyclerView.layoutManager = horizontalLayoutManager
                        // Each card tap is forwarded to onAdClick, with a null ad map turned into
                        // an empty one. With no onAdClick, the adapter gets no click handler.
                        // bannerWidth may be null here.
                        recyclerView.adapter = PdaCarouselAdapter(
                            this@PdaAdViewFactory,
                            context = context,
                            pdaAdData = pdaAdData,
                            carouselCards = pdaAdData.elements.carouselCards,
                            cliUbid = pdaAdData.cliUbid,
                            heightDp = adHeight,
                            widthDp = bannerWidth,
                            onItemClick = onAdClick?.let { click -> { ad, card, url -> click(ad.orEmpty(), card, url) } }
                        )

                        // 10 dp is scaled by the screen density, for example 20 px at density 2.0.
                        val spaceItemDecoration = EdgeSpacingItemDecoration(
                            spacing = (10 * context.resources.displayMetrics.density).toInt()
                        )
                        recyclerView.addItemDecoration(spaceItemDecoration)
                        addView(recyclerView)


                        // The dot row is pinned to the bottom centre, over the cards. Its bottom
                        // margin of 16 is raw pixels.
                        val indicatorLayout = LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply {
                                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                                bottomMargin = 16
                            }

                        }
                        // Adds one grey dot per carousel card, in card order. This row is what
                        // updateCenteredItem receives along with the recycler and the player
                        // controller.
                        pdaAdData.elements.carouselCards.forEach { _ ->
                            val dot = TextView(context).apply {
                                text = "•"
                                textSize = 20f
                                setTextColor(Color.GRAY)
                            }

                            indicatorLayout.addView(dot)
                        }


                        // Add indicator on top of the RecyclerView
                        addView(indicatorLayout)

                        // Scroll listener to update the dot indicator
                        val scrollListener = object : RecyclerView.OnScrollListener() {
                            // Both callbacks run the same update, so it runs when the scroll state
                            // changes and also on every scroll step.
                            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                PlayerViewHelper.updateCenteredItem(recyclerView, videoRenderer, indicatorLayout)

                            }

                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                PlayerViewHelper.updateCenteredItem(recyclerView, videoRenderer, indicatorLayout)
                            }
                        }
                        recyclerView.addOnScrollListener(scrollListener)
                        // Posted so the first update runs once the recycler is in the hierarchy,
                        // before any user scroll.
                        recyclerView.post {
                            PlayerViewHelper.updateCenteredItem(recyclerView, videoRenderer, indicatorLayout)
                        }

                    }

                    else -> {}
                }
            }
        } catch (e: Exception) {
            // A failure yields an empty frame, which the caller still places in its layout.
            reportError("Error creating banner view: ${e.message}", ErrorCode.PARSING_ERROR, e)
            FrameLayout(context)
        }
    }


    /**
     * Wraps the caller's tag view in a padded, full-width row and aligns it to the top edge. With
     * no tag view, it returns the empty padded row, which the builders add anyway. If the tag view
     * already has a parent, addView throws IllegalStateException, which is caught and reported
     * here.
     */
    private fun createTagBadgeView(context: Context, tagView: View?): RelativeLayout {
        return try {
            RelativeLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(10, 5, 10, 8)

                tagView?.let {
                    // A TextView tag keeps its own measured size. Any other view is forced to 50 x
                    // 30 dp, for example 100 x 60 px at density 2.0.
                    it.layoutParams = when (it) {
                        is TextView -> {
                            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                // END and RIGHT are both added, and in a left-to-right layout both
                                // place the tag at the right edge.
                                addRule(RelativeLayout.ALIGN_PARENT_END)
                                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                        }
                        else -> {
                            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, context.resources.displayMetrics).toInt()
                            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.resources.displayMetrics).toInt()
                            RelativeLayout.LayoutParams(width, height).apply {
                                addRule(RelativeLayout.ALIGN_PARENT_END)
                                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                        }
                    }
                    addView(it)
                }
            }
        } catch (e: Exception) {
            reportError("Error loading tag badge view: ${e.message}", ErrorCode.PARSING_ERROR, e)
            RelativeLayout(context)
        }
    }


    /**
     * In the non-carousel branch, the size passed in is used, and a missing media becomes an empty
     * value typed IMAGE. In the carousel branch, the card's own media size is used and the width
     * and height arguments are ignored. Both branches copy the PDA's ids and tracking URLs, so
     * card images carry the PDA's uclid.
     */
    internal fun createImageAdData(pdaAd: PdaAd, width: Int, height: Int, carouselItem: CarouselAdElement?): ImageAd {
        return if (carouselItem == null) {
            val media = pdaAd.elements.media
            ImageAd(
                clientId = pdaAd.clientId,
                au = pdaAd.au,
                rank = pdaAd.rank,
                clickTrackingUrl = pdaAd.clickTrackingUrl,
                impressionTrackingUrl = pdaAd.impressionTrackingUrl,
                uclid = pdaAd.uclid,
                crt = pdaAd.crt,
                elements = AdDimensions(
                    value = media?.value ?: "",
                    width = width,
                    height = height,
                    type = media?.type ?: "IMAGE",
                    destinationUrl = null
                ),
                cliUbid = pdaAd.cliUbid
            )
        } else {
            val media = carouselItem.media
            ImageAd(
                clientId = pdaAd.clientId,
                au = pdaAd.au,
                rank = pdaAd.rank,
                clickTrackingUrl = pdaAd.clickTrackingUrl,
                impressionTrackingUrl = pdaAd.impressionTrackingUrl,
                uclid = pdaAd.uclid,
                crt = pdaAd.crt,
                elements = AdDimensions(
                    value = media.value,
                    width = media.width,
                    height = media.height,
                    type = media.type,
                    destinationUrl = null
                ),
                cliUbid = pdaAd.cliUbid
            )
        }
    }

    /**
     * Works like createImageAdData, with two differences. The carousel branch keeps the width and
     * height passed in rather than the card's own media size, and a missing media is typed VIDEO.
     */
    internal fun createVideoAdData(pdaAd: PdaAd, width: Int, height: Int, carouselItem: CarouselAdElement?): VideoAd {
        // Only the carousel branch passes a destination URL. A single video gets null.
        return if (carouselItem == null) {
            val media = pdaAd.elements.media
            VideoAd(
                clientId = pdaAd.clientId,
                au = pdaAd.au,
                rank = pdaAd.rank,
                clickTrackingUrl = pdaAd.clickTrackingUrl,
                impressionTrackingUrl = pdaAd.impressionTrackingUrl,
                uclid = pdaAd.uclid,
                crt = pdaAd.crt,
                elements = AdDimensions(
                    value = media?.value ?: "",
                    width = width,
                    height = height,
                    type = media?.type ?: "VIDEO",
                    destinationUrl = null
                ),
                adMetadata = null,
                cliUbid = pdaAd.cliUbid
            )
        } else {
            val media = carouselItem.media
            VideoAd(
                clientId = pdaAd.clientId,
                au = pdaAd.au,
                rank = pdaAd.rank,
                clickTrackingUrl = pdaAd.clickTrackingUrl,
                impressionTrackingUrl = pdaAd.impressionTrackingUrl,
                uclid = pdaAd.uclid,
                crt = pdaAd.crt,
                elements = AdDimensions(
                    value = media.value,
                    width = width,
                    height = height,
                    type = media.type,
                    destinationUrl = carouselItem.destinationUrl
                ),
                adMetadata = null,
                cliUbid = pdaAd.cliUbid
            )
        }
    }
}
