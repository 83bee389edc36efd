/*
 * Sizes a vertical PDA ad and renders it through the view's PDA controller, passing in the view's
 * style, label, header and listeners.
 */
package com.ai.osmos.internal

import android.content.Context
import android.content.res.Resources
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdVerticalView

/**
 * Rebuilds adView from scratch. A PDA ad is rendered into it, and any other source leaves a
 * hidden placeholder.
 */
internal suspend fun buildVerticalAdLayout(
    adView: PDAAdVerticalView,
    adSource: AdConfig,
    context: Context,
    cliUbid: String
) {
    // Clearing first keeps repeated calls from leaving an old ad or placeholder beside the new
    // content.
    adView.removeAllViews()
    if (adSource is PdaAd) {
        // With no adHeight set, the ad takes 80% of the screen height in pixels, so a 2000 px
        // screen gives 1600.
        val defaultHeight = (Resources.getSystem().displayMetrics.heightPixels * 0.80f).toInt()
        // The returned pair goes to renderAd as adWidthDp and adHeightDp.
        val (viewportWidth, viewportHeight) = BaseAdView.buildViewport(
            adView.adHeight ?: defaultHeight,
            adView.adWidth,
            null
        )
        // Click, load and item-click callbacks are each built around adView, and video events go
        // straight to its onActionListener.
        val view = adView.pdaController.renderAd(
            context = context,
            cliUbid = cliUbid,
            pdaAd = adSource,
            adType = adView.adType,
            adWidthDp = viewportWidth,
            adHeightDp = viewportHeight,
            pdaAdCustomStyle = adView.pdaAdCustomStyle,
            adLabel = adView.adLabelText,
            adLabelGravity = adView.adLabelAlignment,
            tagIndicatorView = adView.headerView,
            onAdClick = PdaVerticalAdClickForwarder(adView),
            onViewLoad = PdaAdLoadCallback(adView),
            onItemClick = PdaVerticalItemClickForwarder(adView),
            onVideoEvent = adView.onActionListener
        )
        adView.addView(view)
    } else {
        adView.addHiddenPlaceholder(context)
    }
}
