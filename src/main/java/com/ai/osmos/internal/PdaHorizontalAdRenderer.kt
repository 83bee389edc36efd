/*
 * Fills a horizontal PDA view with its ad. The view is cleared first. A PdaAd is then sized from
 * buildViewport and rendered by the view's pdaController, and its click, load and video callbacks
 * are wired back to the view. Null or any other ad type gets a hidden placeholder instead.
 */
package com.ai.osmos.internal

import android.content.Context
import android.content.res.Resources
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdHorizontalView

// Coroutine body that renders the ad into the horizontal view
internal suspend fun renderPdaHorizontalAd(
    view: PDAAdHorizontalView, adData: AdConfig?, context: Context, cliUbid: String,
) {
    // Clearing first means a repeated call replaces the previous ad instead of stacking a second
    // one.
    view.removeAllViews()

    if (adData is PdaAd) {
        // Screen height scaled to 80%
        val defaultDisplayHeight: Float? = 0.8f

        // Raw height
        var finalHeight = Resources.getSystem().displayMetrics.heightPixels

        if (defaultDisplayHeight != null) {
            // This scales the height by 0.8; a 2400 px screen gives 1920 px.
            finalHeight = (defaultDisplayHeight * finalHeight).toInt()
        }
        // The view's own adHeight, when set, takes priority over the scaled screen height.
        val viewportHeight = view.adHeight ?: finalHeight
        val viewport = BaseAdView.buildViewport(viewportHeight, view.adWidth, null)


        val adView = view.pdaController.renderAd(
            context = context,
            cliUbid = cliUbid,
            pdaAd = adData,
            adType = view.adType,
            adWidthDp = viewport.finalWidth,
            adHeightDp = viewport.finalHeight,
            pdaAdCustomStyle = view.pdaAdCustomStyle,
            adLabel = view.adLabelText,
            adLabelGravity = view.adLabelAlignment,
            tagIndicatorView = view.headerView,
            onAdClick = PdaHorizontalAdClickForwarder(view),
            onViewLoad = ViewLoadCallback(view),
            onItemClick = PdaHorizontalItemClickForwarder(view),
            onVideoEvent = view.onActionListener
        )

        view.addView(adView)
    } else {
        // No ad or unsupported type
        view.addHiddenPlaceholder(context)
    }
}
