/*
 * Turns one ad configuration into an interstitial popup on an InterstitialAdView, or into a hidden
 * placeholder when the ad cannot be shown. For image and video ads, load checks the media URL and
 * AdMediaValidator. It then works out a pixel size from the view's requested width and height or
 * the element's own size, bounds it by the scaled screen size, and passes it through
 * BaseAdView.buildViewport. The viewport's coordinates replace adView.position. The resulting
 * size, with the view's margin, duration and listeners, goes to adView.controller.showAdPopup. The
 * image and video branches repeat the same sizing steps.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.InterstitialAdView

/**
 * Fields are read on each load call. adView is both an input (requested size, position, margin,
 * listeners) and an output, because load writes its position and may add a placeholder to it.
 */
internal class InterstitialAdLoader(
    val config: AdConfig,
    val adView: InterstitialAdView,
    val context: Context,
    val cliUbid: String
) {
    /**
     * Every path ends in either a placeholder or exactly one showAdPopup call; ad types other than
     * image and video get the placeholder.
     */
    fun load() {
        when (config.type) {
            AdType.IMAGE -> {
                // If the type says IMAGE but config is not an ImageAd, the safe cast gives null,
                // the chained value is null, and isNullOrEmpty sends it to the placeholder, so the
                // let block below never runs with a null ad.
                val imageAd = config as? ImageAd
                if (imageAd?.elements?.value.isNullOrEmpty()) {
                    adView.addHiddenPlaceholder(context)
                    return
                }
                // A non-empty URL is not enough; AdMediaValidator's image validation must also pass
                // before any sizing is done.
                if (!AdMediaValidator.isImageValid(config)) {
                    adView.addHiddenPlaceholder(context)
                } else {
                    imageAd?.let { ad ->
                        val (maxAdWidth, maxAdHeight) = PlayerViewHelper.getScaledScreenSize(null, null)
                        val elementHeightPx = PlayerViewHelper.dpToPx(context, ad.elements.height)
                        val elementWidthPx = PlayerViewHelper.dpToPx(context, ad.elements.width)
                        // Width over height of the element in pixels, e.g. 600 by 500 gives 1.2; a
                        // zero or negative height gives 1 instead, so this division itself never
                        // divides by zero.
                        val aspectRatio = if (elementHeightPx > 0) elementWidthPx.toFloat() / elementHeightPx else 1f
                        val clampedWidth: Int
                        val clampedHeight: Int

                        // The first matching branch decides which axes come from the view's
                        // requested size and which are derived. A requested size always wins over
                        // the element size.
                        when {
                            // With both set, each axis is clamped on its own and the element's
                            // aspect ratio is ignored.
                            adView.adWidth != null && adView.adHeight != null -> {
                                clampedWidth = minOf(PlayerViewHelper.dpToPx(context, adView.adWidth!!), maxAdWidth)
                                clampedHeight = minOf(PlayerViewHelper.dpToPx(context, adView.adHeight!!), maxAdHeight)
                            }
                            adView.adWidth != null -> {
                                clampedWidth = minOf(PlayerViewHelper.dpToPx(context, adView.adWidth!!), maxAdWidth)
                                // Height follows the ratio, e.g. a clamped width of 600 and a
                                // ratio of 1.2 give 500; this derived height is not bounded by
                                // maxAdHeight.
                                clampedHeight = (clampedWidth / aspectRatio).toInt()
                            }
                            adView.adHeight != null -> {
                                clampedHeight = minOf(PlayerViewHelper.dpToPx(context, adView.adHeight!!), maxAdHeight)
                                // Width follows the ratio, e.g. a clamped height of 500 and a
                                // ratio of 1.2 give 600; this derived width is not bounded by
                                // maxAdWidth.
                                clampedWidth = (clampedHeight * aspectRatio).toInt()
                            }
                            else -> {
                                // With no requested size the element's own pixel size is used, and
                                // each axis is clamped separately, so clamping only one axis
                                // changes the shape.
                                clampedWidth = minOf(elementWidthPx, maxAdWidth)
                                clampedHeight = minOf(elementHeightPx, maxAdHeight)
                            }
                        }

                        // The viewport returns coordinates plus an optional final width and
                        // height, either of which may be null.
                        val viewport = BaseAdView.buildViewport(clampedHeight, clampedWidth, adView.position)
                        // The viewport may change the position, so it is written back before
                        // showAdPopup reads adView.position.
                        adView.position = viewport.coordinates
                        val changedWidth: Int? = viewport.finalWidth
                        val changedHeight: Int? = viewport.finalHeight

                        var (finalWidth, finalHeight) = changedWidth to changedHeight
                        // fall back to the element dimensions where the viewport gives none

                        finalWidth = finalWidth ?: ad.elements.width
                        finalHeight = finalHeight ?: ad.elements.height

                        if (changedWidth != null) {
                            finalWidth = changedWidth
                        }
                        if (changedHeight != null) {
                            finalHeight = changedHeight
                        }

                        // showAdPopup also takes height before width, matching the order used for
                        // buildViewport.
                        adView.controller.showAdPopup(
                            context,
                            ad,
                            cliUbid,
                            finalHeight,
                            finalWidth,
                            adView.margin,
                            adView.position,
                            adView.clientUbid,
                            adView.duration,
                            adView.adClickedListener,
                            adView.onViewLoadListener,
                            adView.onActionListener,
                            ad.elements.closeButtonSec ?: 3
                        )
                    }
                }
            }
            // Same steps as the image branch, with VideoAd as the cast target and
            // AdMediaValidator.isVideoValid as the check; a config typed VIDEO that is not a
            // VideoAd also ends at the placeholder.
            AdType.VIDEO -> {
                val videoAd = config as? VideoAd
                if (videoAd?.elements?.value.isNullOrEmpty()) {
                    adView.addHiddenPlaceholder(context)
                    return
                }
                if (!AdMediaValidator.isVideoValid(config)) {
                    adView.addHiddenPlaceholder(context)
                } else {
                    videoAd?.let { ad ->
                        val (maxAdWidth, maxAdHeight) = PlayerViewHelper.getScaledScreenSize(null, null)
                        val elementHeightPx = PlayerViewHelper.dpToPx(context, ad.elements.height)
                        val elementWidthPx = PlayerViewHelper.dpToPx(context, ad.elements.width)
                        val aspectRatio = if (elementHeightPx > 0) elementWidthPx.toFloat() / elementHeightPx else 1f
                        val clampedWidth: Int
                        val clampedHeight: Int

                        when {
                            adView.adWidth != null && adView.adHeight != null -> {
                                clampedWidth = minOf(PlayerViewHelper.dpToPx(context, adView.adWidth!!), maxAdWidth)
                                clampedHeight = minOf(PlayerViewHelper.dpToPx(context, adView.adHeight!!), maxAdHeight)
                            }
                            adView.adWidth != null -> {
                                clampedWidth = minOf(PlayerViewHelper.dpToPx(context, adView.adWidth!!), maxAdWidth)
                                clampedHeight = (clampedWidth / aspectRatio).toInt()
                            }
                            adView.adHeight != null -> {
                                clampedHeight = minOf(PlayerViewHelper.dpToPx(context, adView.adHeight!!), maxAdHeight)
                                clampedWidth = (clampedHeight * aspectRatio).toInt()
                            }
                            else -> {
                                clampedWidth = minOf(elementWidthPx, maxAdWidth)
                                clampedHeight = minOf(elementHeightPx, maxAdHeight)
                            }
                        }

                        // As in the image branch, height is passed before width, and the returned
                        // coordinates overwrite adView.position before showAdPopup reads it.
                        val viewport = BaseAdView.buildViewport(clampedHeight, clampedWidth, adView.position)
                        adView.position = viewport.coordinates
                        val changedWidth: Int? = viewport.finalWidth
                        val changedHeight: Int? = viewport.finalHeight
                        var (finalWidth, finalHeight) = changedWidth to changedHeight
                        // fall back to the element dimensions where the viewport gives none

                        finalWidth = finalWidth ?: ad.elements.width
                        finalHeight = finalHeight ?: ad.elements.height

                        if (changedWidth != null) {
                            finalWidth = changedWidth
                        }
                        if (changedHeight != null) {
                            finalHeight = changedHeight
                        }

                        // Both the loader's cliUbid and adView.clientUbid are passed;
                        // closeButtonSec falls back to 3 when the element gives none.
                        adView.controller.showAdPopup(
                            context,
                            ad,
                            cliUbid,
                            finalHeight,
                            finalWidth,
                            adView.margin,
                            adView.position,
                            adView.clientUbid,
                            adView.duration,
                            adView.adClickedListener,
                            adView.onViewLoadListener,
                            adView.onActionListener,
                            ad.elements.closeButtonSec ?: 3
                        )
                    }
                }
            }
            else -> adView.addHiddenPlaceholder(context)
        }
    }
}
