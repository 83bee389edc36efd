/*
 * Fills a BannerAdView with the content for one ad. Image and video ads are first checked, and a
 * hidden placeholder takes their place if they fail. An ad that passes is sized from the view's
 * optional adWidth and adHeight, the view's measured width and the scaled screen size. Next the
 * renderer opens an OMID session and adds either the bare media or a labeled container. When a
 * label is shown, registering it as a friendly obstruction is posted to run after the current pass
 * and is also recorded in the view's pendingCallbacks.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.media3.ui.AspectRatioFrameLayout

import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.BaseAdView
import com.iab.omid.library.osmosai.adsession.CreativeType
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose

/**
 * cliUbid is forwarded unchanged to the image loader and to the video player controller.
 */
internal class BannerAdRenderer(
    private val view: BannerAdView,
    private val ad: AdConfig,
    private val context: Context,
    private val cliUbid: String
) {
    fun render(): Any {
        // Children are cleared before every branch, so a second render replaces earlier content
        // instead of stacking on it, and unhandled ad types end up empty.
        view.removeAllViews()
        return when (ad.type) {
            AdType.IMAGE -> {
                val imageAd = ad as? ImageAd
                // A non-ImageAd config, an empty element type or failed media validation all take
                // the placeholder path, and nothing is loaded.
                if (imageAd == null || imageAd.elements.type.isNullOrEmpty() || !AdMediaValidator.isImageValid(ad)) {
                    view.addHiddenPlaceholder(context)
                    return Unit
                }
                val (screenWidth, screenHeight) = PlayerViewHelper.getScaledScreenSize(null, null)
                // measuredWidth is 0 before the first measure pass, so the screen width is used
                // until then.
                val containerWidth = view.measuredWidth.takeIf { it > 0 } ?: screenWidth
                val loadWidth = minOf(containerWidth, screenWidth)
                // An explicit width is capped at the load width, e.g. 800px against a load width
                // of 720px gives 720px; with no explicit size the image gets null and the view
                // falls back below.
                val targetWidth = view.adWidth?.let { PlayerViewHelper.dpToPx(context, it).coerceAtMost(loadWidth) }
                val targetHeight = view.adHeight?.let { PlayerViewHelper.dpToPx(context, it).coerceAtMost(screenHeight) }
                val imgView = ImageLoader.createImageViewWithParams(context, targetWidth, targetHeight)
                // Without an explicit width the banner matches its parent, and without an explicit
                // height it wraps its content; it is centered horizontally only when its width is
                // fixed and its parent is a LinearLayout.
                view.layoutParams?.let { params ->
                    params.width = targetWidth ?: ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = targetHeight ?: ViewGroup.LayoutParams.WRAP_CONTENT
                    (params as? LinearLayout.LayoutParams)?.gravity =
                        if (targetWidth != null) Gravity.CENTER_HORIZONTAL else Gravity.NO_GRAVITY
                    view.layoutParams = params
                    view.requestLayout()
                }

                // The callback is installed before loadImage so that load events from this request
                // reach the view.
                view.imageLoader.loadCallback = ImageAdCallbackAdapter(ViewLoadDispatcher(view))

                // The session is created first because it is handed to loadImage.
                val imageSession = OmidSessionFactory.createSession(context, CreativeType.NATIVE_DISPLAY, imageAd.uclid, imageAd.elements.verificationScripts)
                view.imageLoader.loadImage(imageAd, imgView, cliUbid, false, imageSession, onClick = BannerImageClickForwarder(view, imageAd))

                if (!view.adLabelText.isNullOrEmpty()) {
                    // The label layout takes its size from the params that
                    // createImageViewWithParams set on imgView, so it matches the image.
                    val label = PlayerViewHelper.createLabeledLayout(
                        context,
                        view.adLabelText,
                        view.adLabelAlignment,
                        imgView.layoutParams.width,
                        imgView.layoutParams.height,
                        imgView,
                        null,
                        false
                    )
                    view.addView(label.container)
                    // The obstruction is registered on a later main-thread pass; if the view is
                    // detached or the session is null by then, nothing is registered.
                    val imageAdRunnable = Runnable { addAdLabelObstruction(view, imageSession, label) }
                    view.pendingCallbacks.add(imageAdRunnable)
                    view.post(imageAdRunnable)
                } else {
                    view.addView(imgView)
                }
            }

            AdType.VIDEO -> {
                val videoAd = ad as? VideoAd

                // Here elements.type is non-null, so only an empty value is rejected.
                if (videoAd == null || videoAd.elements.type.isEmpty() || !AdMediaValidator.isVideoValid(ad)) {
                    view.addHiddenPlaceholder(context)
                    return Unit
                }

                val (screenWidth, screenHeight) = PlayerViewHelper.getScaledScreenSize(null, null)

                val containerWidth = view.measuredWidth.takeIf { it > 0 } ?: screenWidth
                // elements.width is the base width and elements.height the base height, both in
                // dp. 360x640 gives aspectRatio 1.78.
                val baseW = PlayerViewHelper.dpToPx(context, videoAd.elements.width)
                val baseH = PlayerViewHelper.dpToPx(context, videoAd.elements.height)
                // The ratio is height over width, so it is above 1 for portrait media.
                val aspectRatio = baseH.toFloat() / baseW.toFloat()
                // A given adWidth is used as is; otherwise the width comes from adHeight, e.g.
                // 200px / 1.78 = 112px; otherwise the base width is used.
                val adViewW = when {
                    view.adWidth != null -> PlayerViewHelper.dpToPx(context, view.adWidth!!)
                    view.adHeight != null -> (PlayerViewHelper.dpToPx(context, view.adHeight!!) / aspectRatio).toInt()
                    else -> baseW
                }
                // The height mirrors the width: a given adHeight wins, else the width times the
                // ratio (300px → 533px), else the base height.
                val adViewH = when {
                    view.adHeight != null -> PlayerViewHelper.dpToPx(context, view.adHeight!!)
                    view.adWidth != null -> (adViewW * aspectRatio).toInt()
                    else -> baseH
                }

                // Tall videos without an explicit size fill the container width, capped at the screen height.
                val (finalW, finalH) = if (view.adWidth == null && view.adHeight == null && adViewH > adViewW) {
                    // displayW holds a height here, namely the container width scaled by the
                    // ratio: 1080 × 1280 / 720 = 1920.
                    var displayW = (containerWidth * adViewH.toFloat() / adViewW.toFloat()).toInt()
                    // With a screen height of 2200 the result is 1080×1920 and fills the container
                    // width.
                    if (displayW <= screenHeight) {
                        containerWidth to displayW
                    } else {
                        // With a screen height of 1800 the height is pinned to the screen and the
                        // width shrinks: 1800 × 720 / 1280 = 1012, giving 1012×1800.
                        displayW = (screenHeight * adViewW.toFloat() / adViewH.toFloat()).toInt()
                        displayW to screenHeight
                    }
                } else {
                    BaseAdView.fitDimensions(adViewW, adViewH, maxWidth = containerWidth, maxHeight = screenHeight)
                }

                val videoSession = OmidSessionFactory.createSession(context, CreativeType.VIDEO, videoAd.uclid,
                    videoAd.elements.verificationScripts)

                // FIT is chosen only when an explicit height is set; otherwise the player fills
                // its box.
                val resizeMode = if (view.adHeight == null) AspectRatioFrameLayout.RESIZE_MODE_FILL else AspectRatioFrameLayout.RESIZE_MODE_FIT
                val videoLayout = view.playerController.createVideoLayout(
                    context = context,
                    videoAd = videoAd,
                    inPixels = true,
                    width = finalW,
                    height = finalH,
                    cliUbid = cliUbid,
                    clickListener = view.adClickedListener,
                    callback = view.onViewLoadListener,
                    progressCallback = view.onActionListener,
                    adSessionWrapper = videoSession,
                    resizeMode = resizeMode
                )
                // The player is centered inside a box of exactly the final size.
                videoLayout.layoutParams = FrameLayout.LayoutParams(finalW, finalH).apply { gravity = Gravity.CENTER }
                // The banner takes the same final size, so it never keeps a stale size from an
                // earlier render.
                view.layoutParams?.let { params ->
                    params.width = finalW
                    params.height = finalH
                    (params as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
                    view.layoutParams = params
                    view.requestLayout()
                }

                if (!view.adLabelText.isNullOrEmpty()) {
                    // The label wraps the video layout instead of an image, sized to the final
                    // box.
                    val label = PlayerViewHelper.createLabeledLayout(
                        context,
                        view.adLabelText,
                        view.adLabelAlignment,
                        finalW,
                        finalH,
                        null,
                        videoLayout,
                        false
                    )
                    view.addView(label.container)
                    // This uses the same deferred, attach-checked registration as the image path.
                    val runnable =
                        Runnable { addAdLabelObstructionAfterLayout(view, videoSession, label) }
                    view.pendingCallbacks.add(runnable)
                    view.post(runnable)
                } else {
                    view.addView(videoLayout)
                }
            }

            // These types add nothing and no placeholder, so the view stays empty after the
            // earlier clear.
            AdType.MULTI_AD, AdType.CAROUSEL, AdType.PDA_AD, AdType.NATIVE_AD,
            AdType.UNKNOWN -> {

            }
        }
    }

    companion object {
        /**
         * The registration is skipped silently when the view has left the window or no session
         * exists.
         */
        private fun addAdLabelObstruction(
            view: BannerAdView,
            session: AdSessionWrapper?,
            label: AdContainerResult
        ) {
            if (view.isAttachedToWindow && session != null) {
                session.addFriendlyObstruction(
                    label.adLabel,
                    FriendlyObstructionPurpose.OTHER,
                    "Ad label indicator"
                )
            }
        }

        /**
         * The body is identical to addAdLabelObstruction and is used by the video path.
         */
        private fun addAdLabelObstructionAfterLayout(
            view: BannerAdView,
            session: AdSessionWrapper?,
            label: AdContainerResult
        ) {
            if (view.isAttachedToWindow && session != null) {
                session.addFriendlyObstruction(
                    label.adLabel,
                    FriendlyObstructionPurpose.OTHER,
                    "Ad label indicator"
                )
            }
        }
    }
}
