package com.ai.osmos.internal

import android.content.Context
import android.content.res.Resources
import android.widget.FrameLayout
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdHorizontalView
import com.ai.osmos.ads.views.style.NativeAdCustomStyle

/**
 * Clears the view first so repeated renders never stack containers. An ad that is not a
 * NativeAd gets only a hidden placeholder.
 */
suspend fun renderHorizontalAd(view: NativeAdHorizontalView, ad: AdConfig?, context: Context, cliUbid: String) {
    view.removeAllViews()
    val nativeAd = ad as? NativeAd
    if (nativeAd == null) {
        view.addHiddenPlaceholder(context)
        return
    }
    // The default height takes 80% of the full display, e.g. a 2400 px tall screen gives 1920 px.
    val adHeightFactor = 0.8f
    val defaultAdHeight =
        (Resources.getSystem().displayMetrics.heightPixels * adHeightFactor).toInt()
    val adHeight = view.adHeight ?: defaultAdHeight
    val viewport = BaseAdView.buildViewport(adHeight, view.adWidth, null)
    val controller = view.adController
    val style = view.customStyle ?: NativeAdCustomStyle()
    val clickListener = HorizontalAdClickForwarder(view, nativeAd)
    val loadListener = NativeLoadCallback(view, nativeAd, cliUbid)
    // On any rendering failure an empty container is shown instead
    val container = try {
        val frame = FrameLayout(context)
        // The frame is registered with the controller before the ad view is built, so it stays in
        // containers even if createHorizontalAdView throws.
        controller.containers.add(frame)
        frame.addView(
            controller.nativeAdViewFactory.createHorizontalAdView(
                context,
                nativeAd,
                viewport.finalWidth,
                viewport.finalHeight,
                view.adLabelText,
                view.adLabelAlignment,
                style,
                view.headerView,
                view.footerView,
                false
            )
        )
        // Click and load listeners are attached to the wrapping frame, not to the inner ad view.
        controller.attachClickListener(frame, nativeAd, cliUbid, clickListener)
        controller.attachPreDrawListener(frame, nativeAd, cliUbid, loadListener)
        frame
    } catch (e: Exception) {
        controller.reportError("Failed to render native ad horizontal view: ${e.message}", e)
        FrameLayout(context)
    }
    view.addView(container)
}
