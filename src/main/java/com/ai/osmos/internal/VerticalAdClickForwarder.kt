package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdVerticalView

/**
 * Forwards a click to the ad click listener with the ad's details.
 */
internal class VerticalAdClickForwarder(
    private val adView: NativeAdVerticalView,
    private val adData: NativeAd
) : (Map<*, *>) -> Unit {
    /**
     * The incoming map is ignored; the listener always receives this ad's own map.
     */
    override fun invoke(map: Map<*, *>) {
        adView.adClickedListener?.invoke(AdMappers.adItemToMap(adData))
    }
}
