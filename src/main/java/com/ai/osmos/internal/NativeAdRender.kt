/*
 * Fills a native ad view with its content inside containers that carry click and impression
 * handling. A config that is not a native ad leaves only a hidden placeholder. A rendering failure
 * is reported and leaves an empty container instead.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdView

internal suspend fun renderNativeAd(adView: NativeAdView,
                                    ad: AdConfig,
                                    context: Context,
                                    cliUbid: String) {

    // Cleared first so a repeated render does not stack old content.
    adView.removeAllViews()

    val nativeAdData = ad as? NativeAd ?: run {
        adView.addHiddenPlaceholder(context)
        return
    }
    val controller = adView.adController
    val contentView = adView.contentView
    val onClick = NativeAdClickHandler(adView, nativeAdData)
    val onImpression = NativeAdLoadHandler(adView, nativeAdData, cliUbid)

    val wrapper = try {
        val adContainer = FrameLayout(context).apply {
            // The outer container is registered with the controller before any listener is
            // attached to it.
            controller.containers.add(this)
        }

        // The inner frame wraps the content, so the content keeps its own size inside the outer
        // container.
        val inner = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            addView(contentView)
        }

        adContainer.addView(inner)

        // Both listeners sit on the outer container: clicks go to the click handler, and the
        // pre-draw pass feeds the impression handler.
        controller.attachClickListener(adContainer, nativeAdData, cliUbid, onClick)
        controller.attachPreDrawListener(adContainer, nativeAdData, cliUbid, onImpression)
        adContainer
    } catch (exception: Exception) {
        val msg = "Failed to render native ad view: ${exception.message}"
        controller.reportError(msg, exception)
        // An empty container stands in for the ad that failed to render
        FrameLayout(context)
    }
    adView.addView(wrapper)
}
