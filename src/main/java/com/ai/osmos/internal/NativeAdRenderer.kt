/*
 * Rebuilds the contents of a NativeAdVerticalView. It clears the view and sizes a viewport from
 * the requested or default height. It asks the controller's factory for the vertical ad view,
 * wraps it in a tracked FrameLayout and attaches click and pre-draw listeners. Failures are
 * reported and replaced by an empty frame, and configs that are not native ads get a hidden
 * placeholder.
 */
package com.ai.osmos.internal

import android.content.Context
import android.content.res.Resources
import android.widget.FrameLayout
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdVerticalView
import com.ai.osmos.ads.views.style.NativeAdCustomStyle

internal class NativeAdRenderer(
    private val adView: NativeAdVerticalView,
    private val nativeAd: AdConfig,
    private val context: Context,
    private val cliUbid: String
) {

    suspend fun render() {
        // Cleared first so that repeated renders do not stack containers.
        adView.removeAllViews()

        if (nativeAd is NativeAd) {
            // 80% of screen height, truncated. For example, 2000 px gives 1600.
            val height = (0.8f * Resources.getSystem().displayMetrics.heightPixels).toInt()
            // An explicit adHeight overrides the 80% default, and the width is passed straight
            // from adView.adWidth.
            val requestedHeight = (adView.adHeight ?: height)
            val viewport = BaseAdView.buildViewport(
                requestedHeight,
                adView.adWidth,
                null,
            )

            val adController = adView.adController
            val width = viewport.finalWidth
            val finalHeight = viewport.finalHeight
            // A missing style falls back to a default NativeAdCustomStyle.
            val customStyle = adView.customStyle ?: NativeAdCustomStyle()
            val headerView = adView.headerView
            val footerView = adView.footerView
            val adLabel = adView.adLabelText
            val adLabelGravity = adView.adLabelAlignment
            // The click and load callbacks are built once, outside the try, and are bound to this
            // adView and ad.
            val clickCallback = VerticalAdClickForwarder(adView, nativeAd)
            val viewLoadListener = AdLoadCallback(adView, nativeAd, cliUbid)

            val container = try {
                // Create native ad container
                val frameLayout = FrameLayout(context)
                // The frame is registered with the controller before the ad view is built, so it
                // stays in containers even if creation throws.
                adController.containers.add(frameLayout)

                val view = adController.nativeAdViewFactory.createVerticalAdView(
                    context,
                    nativeAd,
                    width,
                    finalHeight,
                    adLabel,
                    adLabelGravity,
                    customStyle,
                    headerView,
                    footerView,
                    false,
                )
                frameLayout.addView(view)

                // Attach click listener
                adController.attachClickListener(
                    frameLayout,
                    nativeAd,
                    cliUbid,
                    clickCallback,
                )

                // Attach pre-draw listener
                adController.attachPreDrawListener(
                    frameLayout,
                    nativeAd,
                    cliUbid,
                    viewLoadListener,
                )

                frameLayout
            } catch (e: Exception) {
                adController.reportError("Failed to render native ad vertical view: ${e.message}", e)
                // The fallback frame is not added to containers and gets no listeners. It only
                // ensures adView still receives a child.
                FrameLayout(context)
            }
            adView.addView(container)
        } else {
            // Configs that are not NativeAd get a hidden placeholder instead of ad content.
            adView.addHiddenPlaceholder(context)
        }
    }
}
