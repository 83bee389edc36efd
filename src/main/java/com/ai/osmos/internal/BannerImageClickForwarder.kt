/*
 * Forwards a banner image click to the banner view's click listener as the ad converted to a map,
 * ignoring the incoming map.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.BannerAdView

internal class BannerImageClickForwarder(
    private val bannerView: BannerAdView,
    private val ad: ImageAd
) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(map: Map<String, Any?>) {
        val adClickedListener = bannerView.adClickedListener
        if (adClickedListener != null) {
            adClickedListener.invoke(AdMappers.adItemToMap(ad))
        }
    }
}
