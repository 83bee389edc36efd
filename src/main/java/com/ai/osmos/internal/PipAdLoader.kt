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
            // A missing or non-VideoAd param, or an invalid video, falls through to PipAdAttach.
            val ad = params["ad"] as? VideoAd
            if (ad?.let { AdMediaValidator.isVideoValid(it) } == true) {
                val bvt = BaseAdView.idOrEmpty(ad)
                if (BaseAdView.isVideoCrt(ad.crt)) {
                    val screen = PlayerViewHelper.getScaledScreenSize(null, null)
                    val W = screen.first
                    val H = screen.second

                    // Requested sizes are capped at 80% of the scaled screen, e.g. a 1080px-wide
                    // screen gives 864px.
                    val maxWidthPx = (screen.first * 0.80f).toInt()
                    val maxHeightPx = (screen.second * 0.80f).toInt()

                    val customWidth = PlayerViewHelper.dpToPx(activity?.applicationContext, ad.elements.width)
                    val customHeight = PlayerViewHelper.dpToPx(activity?.applicationContext, ad.elements.height)
                    // Height over width of the ad's own size, e.g. 400x200 gives 0.5.
                    val ar = customHeight.toFloat() / customWidth

                    val requestedWidthPx = pipView.widthDp?.toInt()?.let {
                        PlayerViewHelper.dpToPx(activity?.applicationContext, it)
                    }
                    val requestedHeightPx = pipView.heightDp?.toInt()?.let{
                        PlayerViewHelper.dpToPx(activity?.applicationContext, it)
                    }

                    // Sizing order: both requested, width only, height only, then the ad's own
                    // size.
                    val (w, h) = when {
                        requestedWidthPx != null && requestedHeightPx != null -> {
                            val w = minOf(requestedWidthPx, maxWidthPx)
                            val h = minOf(requestedHeightPx, maxHeightPx)
                            w to h
                        }
                        requestedWidthPx != null -> {
                            val w = minOf(requestedWidthPx, maxWidthPx)
                            // Height follows the ad's aspect ratio, e.g. w 800 with ar 0.5 gives h
                            // 400.
                            val h = (w * ar).toInt()
                            w to h
                        }
                        requestedHeightPx != null -> {
                            // Width follows the ad's aspect ratio, e.g. h 400 with ar 0.5 gives w
                            // 800.
                            val h = minOf(requestedHeightPx, maxHeightPx)
                            val w = (h / ar).toInt()
                            w to h
                        }
                        // Ads at least as wide as tall are fitted to the screen by fitDimensions.
                        customHeight <= customWidth -> {
                            BaseAdView.fitDimensions(customWidth, customHeight, W, H)
                        }
                        else -> {
                            // Taller ads first fill the screen width. If that overflows H, they
                            // fit to height, e.g. W 1000, 400x800, H 1800 gives 900x1800.
                            val hFit = (W * customHeight.toFloat() / customWidth).toInt()
                            if (hFit > H) {
                                val wNew = (H * customWidth.toFloat() / customHeight).toInt()
                                wNew to H
                            } else W to hFit
                        }
                    }
                    // Height is passed before width, and the view's coordinates are replaced by
                    // the viewport's.
                    val vp = BaseAdView.buildViewport(h, w, pipView.coordinates)
                    pipView.coordinates = vp.coordinates

                    withContext(Dispatchers.Main) {
                        pipView.loadPipAd(
                            activity, ad, bvt, w, h
                        )
                    }
                } else {
                    // A valid video whose crt is not a video crt attaches without the sized
                    // player.
                    withContext(Dispatchers.Main) {
                        pipView.attachPipAd(activity)
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    PipAdAttach(activity, pipView).attach()
                }
            }
        } catch (e: Exception) {
            // Any exception falls back to PipAdAttachFallback on Main.
            withContext(Dispatchers.Main) {
                PipAdAttachFallback(activity, pipView).attach()
            }
        }
    }
}
