package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdVerticalView

/**
 * Forwards a load event to the view-load listener with the ad's details and cliUbid.
 */
internal class AdLoadCallback(
    private val adView: NativeAdVerticalView,
    private val adData: NativeAd,
    private val cliUbid: String
) : Function1<Map<*, *>, Unit> {
    override fun invoke(map: Map<*, *>) {
        // The incoming map is ignored; the listener gets this ad's map plus the cliUbid captured
        // at construction.
        adView.onViewLoadListener?.invoke(AdMappers.adItemToMap(adData), cliUbid)
    }
}
