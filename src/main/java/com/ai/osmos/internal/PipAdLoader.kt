/*
 * Decides how to show a picture-in-picture video ad in a coroutine. It takes a VideoAd from
 * params["ad"] and validates it. For a video creative type, it works out a pixel size from the
 * view's requested dp size, the ad's own dp size and the scaled screen. It then stores the
 * resulting viewport coordinates on the view and shows the ad on Main. A non-video creative type,
 * a missing or invalid ad, and any exception each lead to a different placeholder, also attached
 * on Main.
 */
package com.ai.osmos.internal

import android.app.Activity
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PIPAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PipAdLoader(
    private val params: Map<String, Any?>,
    private val pipView: PIPAdView,
    private val activity: Activity?
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // A missing or non-VideoAd param, or an invalid video, falls through to PipMissingAdPlaceholder.
            val ad = params["ad"] as? VideoAd
            // let returns null for a null ad, and == true sends that null into the invalid branch.
            if (ad?.let { AdMediaValidator.isVideoValid(it) } == true) {
                val cliUbid = BaseAdView.idOrEmpty(ad)
                if (BaseAdView.isVideoCrt(ad.crt)) {
                    val screen = PlayerViewHelper.getScaledScreenSize(null, null)
                    val screenWidth = screen.first
                    val screenHeight = screen.second

                    // The 80% caps apply only to explicitly requested sizes; the branches that fit
                    // the ad's own size use the full screen size.
                    val maxWidthPx = (screen.first * 0.80f).toInt()
                    val maxHeightPx = (screen.second * 0.80f).toInt()

                    val customWidth = PlayerViewHelper.dpToPx(activity?.applicationContext, ad.elements.width)
                    val customHeight = PlayerViewHelper.dpToPx(activity?.applicationContext, ad.elements.height)
                    // Height over width of the ad's own size in pixels, e.g. 400 wide and 800 high
                    // gives 2.0.
                    val aspectRatio = customHeight.toFloat() / customWidth

                    // A requested dp size is truncated to Int before conversion, and a null
                    // widthDp or heightDp leaves that side null.
                    val requestedWidthPx = pipView.widthDp?.toInt()?.let {
                        PlayerViewHelper.dpToPx(activity?.applicationContext, it)
                    }
                    val requestedHeightPx = pipView.heightDp?.toInt()?.let{
                        PlayerViewHelper.dpToPx(activity?.applicationContext, it)
                    }

                    val (w, h) = when {
                        requestedWidthPx != null && requestedHeightPx != null -> {
                            // With both sides requested, each is capped on its own, so the ad's
                            // aspect ratio is not kept.
                            val w = minOf(requestedWidthPx, maxWidthPx)
                            val h = minOf(requestedHeightPx, maxHeightPx)
                            w to h
                        }
                        requestedWidthPx != null -> {
                            val w = minOf(requestedWidthPx, maxWidthPx)
                            // Height follows the ad's aspect ratio, e.g. w 800 with aspectRatio 0.5 gives h
                            // 400.
                            val h = (w * aspectRatio).toInt()
                            w to h
                        }
                        requestedHeightPx != null -> {
                            // Width follows the ad's aspect ratio, e.g. h 400 with aspectRatio 0.5 gives w
                            // 800.
                            val h = minOf(requestedHeightPx, maxHeightPx)
                            val w = (h / aspectRatio).toInt()
                            w to h
                        }
                        // Wide or square ads are sized by BaseAdView.fitDimensions against the
                        // full screen.
                        customHeight <= customWidth -> {
                            BaseAdView.fitDimensions(customWidth, customHeight, screenWidth, screenHeight)
                        }
                        else -> {
                            // Taller ads first fill the screen width. If that overflows screenHeight, they
                            // fit to height, e.g. screenWidth 1000, 400x800, screenHeight 1800 gives 900x1800.
                            val hFit = (screenWidth * customHeight.toFloat() / customWidth).toInt()
                            if (hFit > screenHeight) {
                                val wNew = (screenHeight * customWidth.toFloat() / customHeight).toInt()
                                wNew to screenHeight
                            } else screenWidth to hFit
                        }
                    }
                    // buildViewport is passed height before width; the coordinates it returns
                    // replace the view's own before the ad is shown.
                    val viewport = BaseAdView.buildViewport(h, w, pipView.coordinates)
                    pipView.coordinates = viewport.coordinates

                    withContext(Dispatchers.Main) {
                        pipView.showPipAd(
                            activity, ad, cliUbid, w, h
                        )
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // A valid ad whose creative type is not a video gets its own placeholder.
                        pipView.addPipNonVideoCrtPlaceholder(activity)
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    PipMissingAdPlaceholder(activity, pipView).attach()
                }
            }
        } catch (e: Exception) {
            // Any exception falls back to PipLoadFailurePlaceholder on Main.
            withContext(Dispatchers.Main) {
                PipLoadFailurePlaceholder(activity, pipView).attach()
            }
        }
    }
}
