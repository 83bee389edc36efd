package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdView

internal class NativeAdLoadHandler(
    private val adView: NativeAdView,
    private val adData: NativeAd,
    private val cliUbid: String
) : (Map<*, *>) -> Unit {
    /**
     * Reports the ad and cliUbid given at construction; the incoming map is not used.
     */
    override fun invoke(content: Map<*, *>) {
        adView.onViewLoadListener?.invoke(AdMappers.adItemToMap(adData), cliUbid)
    }
}
