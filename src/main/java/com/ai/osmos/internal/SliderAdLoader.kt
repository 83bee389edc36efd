/*
 * Decides how a slider ad slot is filled and does the view work on the main thread. load reads the
 * ad config from the params map and picks a path by its type, media validity and creative type.
 * For a playable video or image, computeSize first sizes the media, then buildViewport adjusts the
 * slot's coordinates before the ad is shown. Every other outcome shows a placeholder, and an
 * exception ends in a failure placeholder.
 */
package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.SliderAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min

internal class SliderAdLoader(
    private val params: Map<String, Any?>,
    private val sliderView: SliderAdView,
    private val activity: Activity?
) {

    /**
     * Each branch returns once its main-thread work ends, so the closing failure placeholder runs
     * only when something in the try block throws, including errors from the display calls.
     */
    suspend fun load() {
        try {
            // A missing entry, or a value of another type, casts to null and leads to the
            // missing-ad placeholder.
            val adConfig = params["ad"] as? AdConfig

            if (adConfig != null) {
                val cliUbid = BaseAdView.idOrEmpty(adConfig)
                if (adConfig is VideoAd && AdMediaValidator.isVideoValid(adConfig)) {
                    if (BaseAdView.isVideoCrt(adConfig.crt)) {
                        val mediaSize = computeSize(adConfig.elements)
                        val viewport = BaseAdView.buildViewport(
                            height = mediaSize.second,
                            width = mediaSize.first,
                            requestedCoords = sliderView.coordinates
                        )
                        // The coordinates are written back before the switch to the main thread,
                        // so the view already holds the viewport's adjusted position when the ad
                        // is shown.
                        sliderView.coordinates = viewport.coordinates
                        withContext(Dispatchers.Main) {
                            showSliderVideoAd(
                                activity = activity,
                                sliderAdView = sliderView,
                                ad = adConfig,
                                cliUbid = cliUbid,
                                width = mediaSize.first,
                                height = mediaSize.second
                            )
                        }
                        return
                    } else {
                        withContext(Dispatchers.Main) {
                            addSliderNonVideoCrtPlaceholder(
                                activity = activity,
                                sliderAdView = sliderView
                            )
                        }
                        return
                    }
                } else if (adConfig is ImageAd && AdMediaValidator.isImageValid(adConfig)) {
                    if (BaseAdView.isImageCrt(adConfig.crt)) {
                        val mediaSize = computeSize(adConfig.elements)
                        val viewport = BaseAdView.buildViewport(
                            height = mediaSize.second,
                            width = mediaSize.first,
                            requestedCoords = sliderView.coordinates
                        )
                        sliderView.coordinates = viewport.coordinates
                        // The display action object is the block that withContext runs on the main
                        // thread.
                        withContext(
                            Dispatchers.Main,
                            SliderImageAdDisplayAction(
                                height = mediaSize.second,
                                width = mediaSize.first,
                                hostActivity = activity,
                                sliderView = sliderView,
                                ad = adConfig,
                                cliUbid = cliUbid
                            )
                        )
                        return
                    } else {
                        withContext(Dispatchers.Main) {
                            SliderNonImageCrtPlaceholder(
                                activity = activity,
                                sliderAdView = sliderView
                            ).execute()
                        }
                        return
                    }
                } else {
                    // Reached for any config that is neither a valid video ad nor a valid image
                    // ad, including ads whose media fails validation.
                    withContext(Dispatchers.Main) {
                        SliderUnsupportedAdPlaceholder(
                            activity = activity,
                            view = sliderView
                        )()
                    }
                    return
                }
            } else {
                withContext(Dispatchers.Main) {
                    SliderMissingAdPlaceholder(
                        activity = activity,
                        view = sliderView
                    )()
                }
                return
            }
        } catch (e: Exception) {
            // Any failure falls through to the fallback below
        }

        withContext(Dispatchers.Main) {
            SliderLoadFailurePlaceholder(
                activity = activity,
                sliderView = sliderView
            )()
        }
    }

    /**
     * Returns the media size in pixels as width to height. It prefers the slider's own width and
     * height, converted from dp, and otherwise fits the ad's element size to the scaled screen.
     */
    private fun computeSize(
        elements: AdDimensions
    ): Pair<Int, Int> {
        val (screenWidth, screenHeight) = PlayerViewHelper.getScaledScreenSize(null, null)
        val appContext = activity?.applicationContext
        val targetWidth = PlayerViewHelper.dpToPx(appContext, elements.width)
        val targetHeight = PlayerViewHelper.dpToPx(appContext, elements.height)
        // Height over width of the ad's elements in pixels, so a 400 by 200 target gives 0.5.
        val aspectRatio = targetHeight.toFloat() / targetWidth
        val containerWidthPx = sliderView.width?.let {
            PlayerViewHelper.dpToPx(appContext, it.toInt())
        }
        val containerHeightPx = sliderView.height?.let {
            PlayerViewHelper.dpToPx(appContext, it.toInt())
        }
        return when {
            // With both container sizes set, each is only capped at the screen size, and the ad's
            // aspect ratio is not used.
            containerWidthPx != null && containerHeightPx != null -> {
                val finalWidth = min(containerWidthPx, screenWidth)
                val finalHeight = min(containerHeightPx, screenHeight)
                finalWidth to finalHeight
            }

            // With only a width, the width is capped at the screen width and the height follows
            // the ratio, so width 1080 with ratio 0.5 gives 1080 by 540.
            containerWidthPx != null -> {
                val finalWidth = min(containerWidthPx, screenWidth)
                val finalHeight = (finalWidth * aspectRatio).toInt()
                finalWidth to finalHeight
            }

            // With only a height, the height is used without a screen cap, and the width is the
            // full screen width.
            containerHeightPx != null -> {
                val finalHeight = containerHeightPx
                val finalWidth = screenWidth
                finalWidth to finalHeight
            }

            else -> {
                // Tall ads first fill the screen width and, if that overflows, the screen height.
                // On a 1080 by 1920 screen, a 300 by 600 target gives height 2160, so the result
                // is 960 by 1920.
                if (targetHeight > targetWidth) {
                    val candidateHeight = (screenWidth * targetHeight.toFloat() / targetWidth).toInt()
                    if (candidateHeight <= screenHeight) {
                        screenWidth to candidateHeight
                    } else {
                        val candidateWidth = (screenHeight * targetWidth.toFloat() / targetHeight).toInt()
                        candidateWidth to screenHeight
                    }
                } else {
                    BaseAdView.fitDimensions(
                        targetWidth, targetHeight, screenWidth, screenHeight
                    )
                }
            }
        }
    }
}
