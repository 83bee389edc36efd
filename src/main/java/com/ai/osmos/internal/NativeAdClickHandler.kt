/*
 * On click, sends the ad given at construction as a map to adClickedListener and ignores the
 * incoming map.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdView

internal class NativeAdClickHandler(
    private val adView: NativeAdView,
    private val adData: NativeAd
) : (Map<*, *>) -> Unit {
    override fun invoke(content: Map<*, *>) {
        adView.adClickedListener?.invoke(AdMappers.adItemToMap(adData))
    }
}
