/*
 * Builds Android view trees for native ads in vertical, horizontal and carousel forms. Each
 * single-ad builder converts the requested dp size to pixels, caps it by a scaled screen size, and
 * fills a white, padded LinearLayout with a media area (an image, or a video when there is no
 * image URL). It then adds text views from NativeAdViews chosen by a layout type, attaches a call
 * to action, and returns a FrameLayout wrapping the result. The two typed variants take that type
 * as an argument instead of reading it from the style. setErrorCallback pushes one callback into
 * both component sets and their loaders, and release clears listeners and drops the local
 * callback.
 */
package com.ai.osmos.internal

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.models.enums.NativeAdLayoutType
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope

/**
 * Builds native ad views. Vertical layouts use the primary components (AdComponents) from
 * nativeAdComponents, horizontal ones the secondary (AdViewManager). The carousel hands the whole list to
 * a NativeAdAdapter in a horizontal RecyclerView.
 */
internal class NativeAdViewFactory(
    coroutineScope: CoroutineScope,
    adTracker: AdTracker,
    config: AdsConfig
) {
    /**
     * Kept as a field and also handed to NativeAdComponents in init, so this class and both
     * component sets see the same tracker instance.
     */
    internal val adTracker: AdTracker = adTracker
    /**
     * Assigned once in init. Every builder reaches its image loader, video loader and config
     * through this object, and so does setErrorCallback.
     */
    internal val nativeAdComponents: NativeAdComponents
    /**
     * Read only by the catch blocks in createCarouselAdView and release. While it is null,
     * failures caught there produce no report at all.
     */
    internal var errorCallback: ErrorCallback? = null

    init {
        // Built from the same coroutineScope, adTracker and config given to the constructor. Of
        // those three, only adTracker is also stored on this class.
        this.nativeAdComponents = NativeAdComponents(coroutineScope, adTracker, config)
    }

    /**
     * Fans one callback out to six holders: each component set and that set's image and video
     * loaders. Passing null clears all six, and a later call replaces them. The field on this
     * class only feeds this class's own catch blocks.
     */
    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
        // Both sets are fetched through .value here even when a caller only ever builds one
        // orientation.
        val primaryComponents: AdComponents = nativeAdComponents.adComponentsLazy.value
        primaryComponents.errorCallback = callback
        primaryComponents.imageLoader.errorCallback = callback
        primaryComponents.videoLoader.errorCallback = callback

        val secondaryComponents: AdViewManager = nativeAdComponents.adViewManagerLazy.value
        secondaryComponents.errorCallback = callback
        secondaryComponents.imageLoader.errorCallback = callback
        secondaryComponents.videoLoader.errorCallback = callback
    }

    /**
     * Stacks the media row above the text views in a single column. The style's adType decides
     * which text views appear. The container then layers content, overlay and label in that order,
     * and because a FrameLayout draws later children over earlier ones, the label ends up on top.
     */
    fun createVerticalAdView(
        context: Context,
        adData: NativeAd,
        mediaWidth: Int,
        mediaHeight: Int?,
        adLabel: String?,
        adLabelGravity: Int?,
        customStyle: NativeAdCustomStyle?,
        ctaView: View?,
        overlayView: View?,
        showDefaultCta: Boolean
    ): FrameLayout {
        // Vertical views take their image loader, video loader and clientId from this set.
        val components: AdComponents = nativeAdComponents.adComponentsLazy.value
        // Both screen dimensions are scaled by 0.8. Below, first is used as the width and second
        // as the height.
        val screenSize =
            PlayerViewHelper.getScaledScreenSize(0.8f, 0.8f)
        val availableScreenWidth: Int = screenSize.first
        val availableScreenHeight: Int = screenSize.second
        // The requested width is converted to px and then capped at the width from
        // getScaledScreenSize. The container takes this fixed width while its height wraps content
        // (WRAP_CONTENT).
        val width: Int = Math.min(PlayerViewHelper.dpToPx(context, mediaWidth), availableScreenWidth)
        // An explicit media height wins over the style's one; without either the screen height is used
        val requestedHeight: Int? = if (mediaHeight != null) {
            PlayerViewHelper.dpToPx(context, mediaHeight)
        } else if (customStyle?.mediaHeight != null) {
            PlayerViewHelper.dpToPx(context, customStyle.mediaHeight!!)
        } else {
            null
        }
        // Example: with no mediaHeight and no style height, height becomes the available screen
        // height, say 1600 px.
        val height: Int = requestedHeight ?: availableScreenHeight
        // The cap is the available width, not the height. With height 1600 and available width
        // 864, maxHeight is 864, so the media row below is 432 px tall.
        val maxHeight: Int = Math.min(height, availableScreenWidth)
        val container: FrameLayout = FrameLayout(context)
        // The width is a fixed pixel value. WRAP_CONTENT lets the height follow whatever the
        // content column adds.
        container.setLayoutParams(ViewGroup.LayoutParams(width, WRAP_CONTENT))
        val contentLayout: LinearLayout = LinearLayout(context)
        // A VERTICAL layout stacks children top to bottom in the order they are added.
        // The background is opaque white (0xFFFFFFFF).
        contentLayout.setOrientation(LinearLayout.VERTICAL)
        contentLayout.setBackgroundColor(Color.WHITE)
        // These 12 are raw pixels (setPadding takes px) and are not passed through dpToPx, so the
        // inset looks smaller on denser screens.
        val padding: Int = 12
        contentLayout.setPadding(padding, padding, padding, padding)
        // The content fills the container. The overlay and label are added later as siblings
        // stacked above it.
        contentLayout.setLayoutParams(FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Built here but added to the container only after contentLayout, so it draws above the
        // content.
        val overlayLayout: RelativeLayout = NativeAdViews.buildOverlayLayout(
            context,
            customStyle,
            overlayView
        )
        val mediaLayout: LinearLayout = LinearLayout(context)
        mediaLayout.setOrientation(LinearLayout.VERTICAL)
        // The media row gets half of maxHeight: 864 gives a 432 px row.
        mediaLayout.setLayoutParams(LinearLayout.LayoutParams(MATCH_PARENT, maxHeight / 2))
        // CENTER gravity centres the media in its row; the 10 px right padding is
        // raw pixels too.
        mediaLayout.setGravity(Gravity.CENTER)
        mediaLayout.setPadding(0, 0, 10, 0)
        // Any non-null imageUrl selects the image path. Otherwise a video is built even when
        // videoUrl is also null, in which case it gets an empty URL.
        if (adData.imageUrl != null) {
            val imageView: ImageView =
                ImageLoader.createScaledImageView(context, -2, -2, false)
            imageView.setLayoutParams(
                LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    MATCH_PARENT
                )
            )
            // The image is requested into an ImageView that fills the media row. The view is added
            // to the layout right after the request is issued.
            components.imageLoader.loadImageFromUrl(adData.imageUrl.toString(), imageView)
            mediaLayout.addView(imageView)
        } else {
            // Null uclid and videoUrl are replaced by empty strings, so VideoAd always receives
            // non-null text.
            var uclid: String? = adData.uclid
            if (uclid == null) {
                uclid = ""
            }
            var videoUrl: String? = adData.videoUrl
            if (videoUrl == null) {
                videoUrl = ""
            }
            // The video's dimensions reuse maxHeight / 2, the same value as the media row height.
            val videoAd: VideoAd = VideoAd(
                components.config.clientId.toLong(),
                "",
                3,
                "",
                "",
                uclid,
                "",
                AdDimensions(
                    videoUrl,
                    maxHeight / 2,
                    -1,
                    "VIDEO",
                    null
                ),
                emptyMap<String, Any>()
            )
            // The player is given the capped width and half of maxHeight, the same size the media
            // row was given.
            val video = components.videoLoader.createSimpleVideoLayout(
                context,
                videoAd,
                width,
                maxHeight / 2,
                adData.cliUbid.toString()
            )
            mediaLayout.addView(video)
        }
        // All six text views are created whatever the adType is. The when below decides which of
        // them are attached.
        val titleView: TextView = NativeAdViews.createTitleView(context, adData, customStyle)
        val descriptionView: TextView = NativeAdViews.createDescriptionView(
            context,
            adData,
            customStyle
        )
        val deliveryView: TextView = NativeAdViews.createDeliveryView(context, adData, customStyle)
        val priceView: View = NativeAdViews.createPriceView(context, adData, customStyle)
        val ratingView: View = NativeAdViews.createRatingView(context, adData, customStyle)
        val membershipView: TextView = NativeAdViews.createMembershipView(
            context,
            adData,
            customStyle
        )
        // A null style falls back to a default NativeAdCustomStyle, and that default's adType then
        // chooses the branch.
        val currentCustomStyle: NativeAdCustomStyle = customStyle ?: NativeAdCustomStyle()

        // Every branch passes mediaLayout first so the media leads the column. Any other adType
        // adds neither media nor text to contentLayout.
        when (currentCustomStyle.adType) {
            NativeAdLayoutType.LARGE -> AdComponents.addViews(
                contentLayout,
                mediaLayout,
                titleView,
                priceView
            )

            NativeAdLayoutType.MEDIUM -> AdComponents.addViews(
                contentLayout,
                mediaLayout,
                titleView,
                ratingView,
                priceView
            )

            NativeAdLayoutType.SMALL -> AdComponents.addViews(
                contentLayout,
                mediaLayout,
                titleView,
                descriptionView,
                deliveryView,
                priceView,
                membershipView,
                ratingView
            )

            else -> {}
        }
        // Runs after the when, so anything it adds to contentLayout comes after the media and text
        // views in the column. ctaView and showDefaultCta are passed through unchanged.
        NativeAdViews.attachCallToAction(
            context,
            adData,
            ctaView,
            customStyle,
            contentLayout,
            showDefaultCta
        )
        // This add order fixes the drawing order: content at the bottom, then the overlay, then
        // the label on top.
        container.addView(contentLayout)
        container.addView(overlayLayout)
        container.addView(NativeAdViews.createLabelView(context, adLabel, adLabelGravity))
        return container
    }

    /**
     * Puts a media column beside a text column. The text column stacks the text views above a 56
     * dp call-to-action row. Only LARGE and MEDIUM fill the container; any other adType, SMALL
     * included, returns the sized FrameLayout with no children.
     */
    fun createHorizontalAdView(
        context: Context,
        adData: NativeAd,
        mediaWidth: Int,
        mediaHeight: Int?,
        adLabel: String?,
        adLabelGravity: Int?,
        customStyle: NativeAdCustomStyle?,
        ctaView: View?,
        overlayView: View?,
        showDefaultCta: Boolean
    ): FrameLayout {
        // Horizontal views take their image loader, video loader and clientId from this set
        // instead of the vertical one.
        val components: AdViewManager = nativeAdComponents.adViewManagerLazy.value
        val screenSize =
            PlayerViewHelper.getScaledScreenSize(0.8f, 0.8f)
        val availableScreenWidth: Int = screenSize.first
        val availableScreenHeight: Int = screenSize.second
        // Width is capped the same way as in createVerticalAdView: whichever is smaller of the
        // converted width and the available width.
        val width: Int = Math.min(PlayerViewHelper.dpToPx(context, mediaWidth), availableScreenWidth)
        // An explicit media height wins over the style's one; without either the screen height is used
        val requestedHeight: Int? = if (mediaHeight != null) {
            PlayerViewHelper.dpToPx(context, mediaHeight)
        } else if (customStyle?.mediaHeight != null) {
            PlayerViewHelper.dpToPx(context, customStyle.mediaHeight!!)
        } else {
            null
        }
        val height: Int = requestedHeight ?: availableScreenHeight
        // Same cap as the vertical builder: a 1600 px height on a screen with 864 px available
        // width becomes 864.
        val maxHeight: Int = Math.min(height, availableScreenWidth)
        val container: FrameLayout = FrameLayout(context)
        container.setLayoutParams(ViewGroup.LayoutParams(width, WRAP_CONTENT))
        val contentLayout: LinearLayout = LinearLayout(context)
        // HORIZONTAL puts the media and text columns side by side.
        contentLayout.setOrientation(LinearLayout.HORIZONTAL)
        contentLayout.setBackgroundColor(Color.WHITE)
        val padding: Int = 12
        contentLayout.setPadding(padding, padding, padding, padding)
        contentLayout.setLayoutParams(FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val mediaLayout: LinearLayout = LinearLayout(context)
        mediaLayout.setOrientation(LinearLayout.VERTICAL)
        // Both columns use width 0 with weights, so they split the row 1.6 to 1.9. In 700 px of
        // space inside contentLayout's padding, media gets 320 px and text gets 380 px.
        mediaLayout.setLayoutParams(LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.6f))
        mediaLayout.setGravity(Gravity.CENTER)
        mediaLayout.setPadding(0, 0, 10, 0)
        // The image view is added without layout params set here. Unlike the vertical builder, the
        // URL is passed to the loader as is rather than via toString().
        if (adData.imageUrl != null) {
            val loader: ImageLoader = components.imageLoader
            val imageView: ImageView =
                ImageLoader.createScaledImageView(context, -1, -2, false)
            adData.imageUrl?.let { url -> loader.loadImageFromUrl(url, imageView) }
            mediaLayout.addView(imageView)
        } else {
            var uclid: String? = adData.uclid
            if (uclid == null) {
                uclid = ""
            }
            var videoUrl: String? = adData.videoUrl
            if (videoUrl == null) {
                videoUrl = ""
            }
            val videoAd: VideoAd = VideoAd(
                components.config.clientId.toLong(),
                "",
                3,
                "",
                "",
                uclid,
                "",
                AdDimensions(
                    videoUrl,
                    -2,
                    -2,
                    "VIDEO",
                    null
                ),
                emptyMap<String, Any>()
            )
            // The player gets the full capped width and all of maxHeight, not half, even though it
            // sits in the narrower media column.
            val video = components.videoLoader.createSimpleVideoLayout(
                context,
                videoAd,
                width,
                maxHeight,
                adData.cliUbid.toString()
            )
            mediaLayout.addView(video)
        }
        // Added before the text column, so the media sits at the start of the horizontal row.
        contentLayout.addView(mediaLayout)
        // Built here but attached to the container only inside the LARGE and MEDIUM branches.
        val overlayLayout: RelativeLayout = NativeAdViews.buildOverlayLayout(
            context,
            customStyle,
            overlayView
        )
        val titleView: TextView = NativeAdViews.createTitleView(context, adData, customStyle)
        val descriptionView: TextView = NativeAdViews.createDescriptionView(
            context,
            adData,
            customStyle
        )
        val deliveryView: TextView = NativeAdViews.createDeliveryView(context, adData, customStyle)
        val priceView: View = NativeAdViews.createPriceView(context, adData, customStyle)
        val ratingView: View = NativeAdViews.createRatingView(context, adData, customStyle)
        val membershipView: TextView = NativeAdViews.createMembershipView(
            context,
            adData,
            customStyle
        )
        // This column holds textLayout above ctaLayout. Its 1.9 weight pairs with the media
        // column's 1.6.
        val textContainer: LinearLayout = LinearLayout(context)
        textContainer.setOrientation(LinearLayout.VERTICAL)
        textContainer.setLayoutParams(LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.9f))
        // The call-to-action row is 56 dp tall with an 8 dp gap above it, and both values are
        // converted to pixels.
        val ctaHeight: Int = PlayerViewHelper.dpToPx(context, 56)
        val textLayout: LinearLayout = LinearLayout(context)
        textLayout.setOrientation(LinearLayout.VERTICAL)
        textLayout.setLayoutParams(LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 2.0f))
        val ctaLayout: LinearLayout = LinearLayout(context)
        ctaLayout.setOrientation(LinearLayout.HORIZONTAL)
        val ctaParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, ctaHeight)
        ctaParams.topMargin = PlayerViewHelper.dpToPx(context, 8)
        ctaLayout.setLayoutParams(ctaParams)
        // CENTER_HORIZONTAL centres the call to action across the row.
        ctaLayout.setGravity(Gravity.CENTER_HORIZONTAL)
        // A null style falls back to the default NativeAdCustomStyle, the same way as in the
        // vertical builder.
        val resolvedStyle: NativeAdCustomStyle = customStyle ?: NativeAdCustomStyle()
        // Only LARGE and MEDIUM assemble anything. For other types, contentLayout, the overlay and
        // all created views are left unattached and the container stays empty.
        when (resolvedStyle.adType) {
            NativeAdLayoutType.LARGE -> {
                AdViewManager.addViews(
                    textLayout,
                    titleView,
                    priceView,
                    ratingView
                )
                // Unlike the vertical builder, the call to action goes into ctaLayout rather than
                // contentLayout, which places it under the text inside the right-hand column.
                NativeAdViews.attachCallToAction(
                    context,
                    adData,
                    ctaView,
                    customStyle,
                    ctaLayout,
                    showDefaultCta
                )
                // Assembly runs inside out: text and CTA go into the column, the column goes into
                // the row after the media, and the row goes into the container under the overlay
                // and label.
                textContainer.addView(textLayout)
                textContainer.addView(ctaLayout)
                contentLayout.addView(textContainer)
                container.addView(contentLayout)
                container.addView(overlayLayout)
                container.addView(NativeAdViews.createLabelView(context, adLabel, adLabelGravity))
            }

            NativeAdLayoutType.MEDIUM -> {
                // MEDIUM shows all six text views here, while LARGE shows only title, price and
                // rating.
                AdViewManager.addViews(
                    textLayout,
                    titleView,
                    descriptionView,
                    deliveryView,
                    priceView,
                    ratingView,
                    membershipView
                )
                NativeAdViews.attachCallToAction(
                    context,
                    adData,
                    ctaView,
                    customStyle,
                    ctaLayout,
                    showDefaultCta
                )
                textContainer.addView(textLayout)
                textContainer.addView(ctaLayout)
                contentLayout.addView(textContainer)
                container.addView(contentLayout)
                container.addView(overlayLayout)
                container.addView(NativeAdViews.createLabelView(context, adLabel, adLabelGravity))
            }

            else -> {}
        }
        return container
    }

    /**
     * The layout type comes from adType rather than the style. The call to action uses ctaView
     * with showDefaultCta always true, and no image overlay or label view is added.
     */
    fun createTypedVerticalAdView(
        context: Context,
        adData: NativeAd,
        adType: NativeAdLayoutType,
        mediaWidth: Int,
        mediaHeight: Int?,
        customStyle: NativeAdCustomStyle?,
        ctaView: View?
    ): FrameLayout {
        // Uses the same component set as createVerticalAdView.
        val components: AdComponents = nativeAdComponents.adComponentsLazy.value
        val screenSize =
            PlayerViewHelper.getScaledScreenSize(0.8f, 0.8f)
        val availableScreenWidth: Int = screenSize.first
        // Same width cap as the untyped builders.
        val finalWidth: Int = Math.min(
            PlayerViewHelper.dpToPx(context, mediaWidth),
            availableScreenWidth
        )
        // mediaHeight must be non-null here, or the !! throws a NullPointerException. There is no
        // fallback to the style or screen height, and the value is capped at the available width.
        val targetHeight: Int = Math.min(
            PlayerViewHelper.dpToPx(context, mediaHeight!!),
            availableScreenWidth
        )
        val container: FrameLayout = FrameLayout(context)
        container.setLayoutParams(ViewGroup.LayoutParams(finalWidth, WRAP_CONTENT))
        val contentLayout: LinearLayout = LinearLayout(context)
        contentLayout.setOrientation(LinearLayout.VERTICAL)
        contentLayout.setBackgroundColor(Color.WHITE)
        val padding: Int = 12
        contentLayout.setPadding(padding, padding, padding, padding)
        contentLayout.setLayoutParams(FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val mediaLayout: LinearLayout = LinearLayout(context)
        mediaLayout.setOrientation(LinearLayout.VERTICAL)
        // The media row is half of targetHeight, so a capped 864 px height gives a 432 px row.
        mediaLayout.setLayoutParams(LinearLayout.LayoutParams(MATCH_PARENT, targetHeight / 2))
        mediaLayout.setGravity(Gravity.CENTER)
        mediaLayout.setPadding(0, 0, 10, 0)
        if (adData.imageUrl != null) {
            val imageView: ImageView =
                ImageLoader.createScaledImageView(context, -2, -2, false)
            imageView.setLayoutParams(
                LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    MATCH_PARENT
                )
            )
            components.imageLoader.loadImageFromUrl(adData.imageUrl.toString(), imageView)
            mediaLayout.addView(imageView)
        } else {
            var uclid: String? = adData.uclid
            if (uclid == null) {
                uclid = ""
            }
            var videoUrl: String? = adData.videoUrl
            if (videoUrl == null) {
                videoUrl = ""
            }
            // The dimensions record targetHeight / 2, but the player itself is created with
            // WRAP_CONTENT sizes just below.
            val videoAd: VideoAd = VideoAd(
                components.config.clientId.toLong(),
                "",
                0,
                "",
                "",
                uclid,
                "",
                AdDimensions(
                    videoUrl,
                    targetHeight / 2,
                    -1,
                    "VIDEO",
                    null
                ),
                emptyMap<String, Any>()
            )
            // Passes WRAP_CONTENT for both sizes instead of the pixel width and height used by
            // createVerticalAdView.
            val video = components.videoLoader.createSimpleVideoLayout(
                context,
                videoAd,
                WRAP_CONTENT,
                WRAP_CONTENT,
                adData.cliUbid.toString()
            )
            mediaLayout.addView(video)
        }
        val titleView: TextView = NativeAdViews.createTitleView(context, adData, customStyle)
        val descriptionView: TextView = NativeAdViews.createDescriptionView(
            context,
            adData,
            customStyle
        )
        val deliveryView: TextView = NativeAdViews.createDeliveryView(context, adData, customStyle)
        val priceView: View = NativeAdViews.createPriceView(context, adData, customStyle)
        val ratingView: View = NativeAdViews.createRatingView(context, adData, customStyle)
        val membershipView: TextView = NativeAdViews.createMembershipView(
            context,
            adData,
            customStyle
        )

        // Same view sets and order as createVerticalAdView, but chosen from the adType argument.
        // Other values leave contentLayout without media or text.
        when (adType) {
            NativeAdLayoutType.LARGE -> AdComponents.addViews(
                contentLayout,
                mediaLayout,
                titleView,
                priceView
            )

            NativeAdLayoutType.MEDIUM -> AdComponents.addViews(
                contentLayout,
                mediaLayout,
                titleView,
                ratingView,
                priceView
            )

            NativeAdLayoutType.SMALL -> AdComponents.addViews(
                contentLayout,
                mediaLayout,
                titleView,
                descriptionView,
                deliveryView,
                priceView,
                membershipView,
                ratingView
            )

            else -> {}
        }

        // Called after the when, so whatever it adds follows the media and text in the column.
        NativeAdViews.attachCallToAction(context, adData, ctaView, customStyle, contentLayout, true)
        // The container receives only the content. No overlay or label is created.
        container.addView(contentLayout)
        return container
    }

    /**
     * The layout type comes from adType rather than the style. The call to action always uses
     * ctaView with showDefaultCta true, and container gets no overlay or label, only
     * contentLayout.
     */
    fun createTypedHorizontalAdView(
        context: Context,
        adData: NativeAd,
        adType: NativeAdLayoutType,
        mediaWidth: Int,
        mediaHeight: Int?,
        customStyle: NativeAdCustomStyle?,
        ctaView: View?
    ): FrameLayout {
        // Uses the same component set as createHorizontalAdView.
        val components: AdViewManager = nativeAdComponents.adViewManagerLazy.value
        val screenSize =
            PlayerViewHelper.getScaledScreenSize(0.8f, 0.8f)
        val availableScreenWidth: Int = screenSize.first
        val finalWidth: Int = Math.min(
            PlayerViewHelper.dpToPx(context, mediaWidth),
            availableScreenWidth
        )
        // mediaHeight must be non-null, or the !! throws a NullPointerException.
        val targetHeight: Int = Math.min(
            PlayerViewHelper.dpToPx(context, mediaHeight!!),
            availableScreenWidth
        )
        val container: FrameLayout = FrameLayout(context)
        container.setLayoutParams(ViewGroup.LayoutParams(finalWidth, WRAP_CONTENT))
        val contentLayout: LinearLayout = LinearLayout(context)
        contentLayout.setOrientation(LinearLayout.HORIZONTAL)
        contentLayout.setBackgroundColor(Color.WHITE)
        val padding: Int = 12
        contentLayout.setPadding(padding, padding, padding, padding)
        contentLayout.setLayoutParams(FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val mediaLayout: LinearLayout = LinearLayout(context)
        mediaLayout.setOrientation(LinearLayout.VERTICAL)
        // Same 1.6 weight as createHorizontalAdView, so the columns split the row the same way.
        mediaLayout.setLayoutParams(LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.6f))
        mediaLayout.setGravity(Gravity.CENTER)
        mediaLayout.setPadding(0, 0, 10, 0)
        if (adData.imageUrl != null) {
            val imageView: ImageView =
                ImageLoader.createScaledImageView(context, -2, -2, false)
            // The image keeps its natural size (WRAP_CONTENT) and is centred (Gravity.CENTER)
            // within the media column.
            val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER
            imageView.setLayoutParams(layoutParams)
            components.imageLoader.loadImageFromUrl(adData.imageUrl.toString(), imageView)
            mediaLayout.addView(imageView)
        } else {
            var uclid: String? = adData.uclid
            if (uclid == null) {
                uclid = ""
            }
            var videoUrl: String? = adData.videoUrl
            if (videoUrl == null) {
                videoUrl = ""
            }
            val videoAd: VideoAd = VideoAd(
                components.config.clientId.toLong(),
                "",
                0,
                "",
                "",
                uclid,
                "",
                AdDimensions(
                    videoUrl,
                    -2,
                    -2,
                    "VIDEO",
                    null
                ),
                emptyMap<String, Any>()
            )
            // Both sizes are WRAP_CONTENT, so the player is not held to the capped width or
            // height.
            val video = components.videoLoader.createSimpleVideoLayout(
                context,
                videoAd,
                WRAP_CONTENT,
                WRAP_CONTENT,
                adData.cliUbid.toString()
            )
            mediaLayout.addView(video)
        }
        // Added first, so the media is the leading column.
        contentLayout.addView(mediaLayout)
        val titleView: TextView = NativeAdViews.createTitleView(context, adData, customStyle)
        val descriptionView: TextView = NativeAdViews.createDescriptionView(
            context,
            adData,
            customStyle
        )
        val deliveryView: TextView = NativeAdViews.createDeliveryView(context, adData, customStyle)
        val priceView: View = NativeAdViews.createPriceView(context, adData, customStyle)
        val ratingView: View = NativeAdViews.createRatingView(context, adData, customStyle)
        val membershipView: TextView = NativeAdViews.createMembershipView(
            context,
            adData,
            customStyle
        )
        val textContainer: LinearLayout = LinearLayout(context)
        textContainer.setOrientation(LinearLayout.VERTICAL)
        // Weight 1.9 against the media column's 1.6, as in createHorizontalAdView.
        textContainer.setLayoutParams(LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.9f))
        val ctaHeight: Int = PlayerViewHelper.dpToPx(context, 56)
        val textLayout: LinearLayout = LinearLayout(context)
        textLayout.setOrientation(LinearLayout.VERTICAL)
        textLayout.setLayoutParams(LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 2.0f))
        val ctaLayout: LinearLayout = LinearLayout(context)
        ctaLayout.setOrientation(LinearLayout.HORIZONTAL)
        val ctaParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, ctaHeight)
        ctaParams.topMargin = PlayerViewHelper.dpToPx(context, 8)
        ctaLayout.setLayoutParams(ctaParams)
        ctaLayout.setGravity(Gravity.CENTER_HORIZONTAL)

        // Only LARGE and MEDIUM attach content. Any other adType returns the sized but empty
        // container.
        when (adType) {
            NativeAdLayoutType.LARGE -> {
                AdViewManager.addViews(
                    textLayout,
                    titleView,
                    priceView,
                    ratingView
                )
                // The call to action lands in ctaLayout under the text, with the default CTA
                // requested regardless of the caller.
                NativeAdViews.attachCallToAction(context, adData, ctaView, customStyle, ctaLayout, true)
                textContainer.addView(textLayout)
                textContainer.addView(ctaLayout)
                contentLayout.addView(textContainer)
                container.addView(contentLayout)
            }

            NativeAdLayoutType.MEDIUM -> {
                AdViewManager.addViews(
                    textLayout,
                    titleView,
                    descriptionView,
                    deliveryView,
                    priceView,
                    ratingView,
                    membershipView
                )
                NativeAdViews.attachCallToAction(context, adData, ctaView, customStyle, ctaLayout, true)
                textContainer.addView(textLayout)
                textContainer.addView(ctaLayout)
                contentLayout.addView(textContainer)
                container.addView(contentLayout)
            }

            else -> {}
        }
        return container
    }

    /**
     * Builds a column with a horizontally scrolling RecyclerView above an indicator row. Building
     * each item is left to NativeAdAdapter, which receives the ad list, sizes, style, views,
     * callbacks and the given adViewFactory. Any exception during construction is caught instead
     * of thrown.
     */
    fun createCarouselAdView(
        context: Context,
        nativeAdList: List<NativeAd>,
        adType: NativeAdStyle,
        mediaWidth: Int,
        mediaHeight: Int,
        adLabel: String?,
        adLabelGravity: Int?,
        customStyle: NativeAdCustomStyle?,
        ctaView: View?,
        overlayView: View?,
        onClick: ((Map<String, Any?>) -> Unit)?,
        onImpression: ((Map<String, Any?>, String) -> Unit)?,
        adViewFactory: NativeAdViewFactory
    ): ViewGroup {
        // Any Exception raised inside is reported through errorCallback as ERROR_UNKNOWN, and an
        // empty FrameLayout is returned, so the caller always gets a ViewGroup back.
        try {
            val screenSize =
                PlayerViewHelper.getScaledScreenSize(
                    0.8f,
                    0.8f
                )
            val availableScreenWidth: Int = screenSize.first
            val availableScreenHeight: Int = screenSize.second
            // Example: if the converted width is 900 px and the available width is 864 px, the
            // carousel is 864 px wide.
            val finalMediaWidth: Int = Math.min(
                PlayerViewHelper.dpToPx(context, mediaWidth),
                availableScreenWidth
            )
            val finalMediaHeight: Int = Math.min(
                PlayerViewHelper.dpToPx(context, mediaHeight),
                availableScreenHeight
            )
            // The carousel is as wide as the capped media width. Its height wraps the RecyclerView
            // plus the indicator row.
            val carouselContainer: LinearLayout = LinearLayout(context)
            carouselContainer.setOrientation(LinearLayout.VERTICAL)
            carouselContainer.setLayoutParams(
                ViewGroup.LayoutParams(
                    finalMediaWidth,
                    WRAP_CONTENT
                )
            )
            // This row is handed to the adapter and also added below the RecyclerView. It has 6 dp
            // above it and 2 dp below.
            val indicatorLayout: LinearLayout = LinearLayout(context)
            indicatorLayout.setOrientation(LinearLayout.HORIZONTAL)
            indicatorLayout.setGravity(Gravity.CENTER)
            indicatorLayout.setLayoutParams(
                LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    WRAP_CONTENT
                ).also {
                    it.topMargin = PlayerViewHelper.dpToPx(
                        context,
                        6
                    )
                    it.bottomMargin = PlayerViewHelper.dpToPx(
                        context,
                        2
                    )
                }
            )
            val recyclerView: RecyclerView = RecyclerView(context)
            // HORIZONTAL makes the list scroll horizontally, and reverseLayout false keeps the
            // items in list order.
            recyclerView.setLayoutManager(LinearLayoutManager(context, RecyclerView.HORIZONTAL, false))
            recyclerView.setLayoutParams(LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // The adapter also receives indicatorLayout and a TrackImpressionAction built from
            // this factory.
            recyclerView.setAdapter(
                NativeAdAdapter(
                    context,
                    adType,
                    finalMediaWidth,
                    mediaHeight,
                    nativeAdList,
                    adLabel,
                    adLabelGravity,
                    customStyle,
                    ctaView,
                    overlayView,
                    onClick,
                    onImpression,
                    adViewFactory,
                    indicatorLayout,
                    TrackImpressionAction(this)
                )
            )
            // Must come after setAdapter: the listener is built from getAdapter(), which is null
            // before that call, and casting null to the non-null NativeAdAdapter type would throw.
            recyclerView.addOnScrollListener(
                CarouselIndicatorScrollListener(
                    (recyclerView.getAdapter() as NativeAdAdapter)
                )
            )
            // The RecyclerView is added before the indicator row, so the indicators sit underneath
            // it.
            carouselContainer.addView(recyclerView)
            carouselContainer.addView(indicatorLayout)
            return carouselContainer
        } catch (t: Exception) {
            // If t.message is null, the concatenation produces the text "null" rather than
            // failing.
            val message: String = "Failed to create carousel ad view: " + t.message
            val exception = ApiErrorException("ERROR_UNKNOWN", message, t)
            errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
            return FrameLayout(context)
        }
    }

    /**
     * Calls clearListeners twice, with errorCallback set to null in between. A failure in the
     * first call still reaches the callback. A failure in the second is swallowed, because the
     * field is already null when the catch runs.
     */
    fun release() {
        try {
            nativeAdComponents.clearListeners()
            errorCallback = null
            nativeAdComponents.clearListeners()
        } catch (e: Exception) {
            val message: String = "Error during cleanup: " + e.message
            val exception = ApiErrorException("ERROR_UNKNOWN", message, e)
            errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
        }
    }
}
