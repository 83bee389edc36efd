/*
 * Maps the loaded image ad and passes it, with the cliUbid, to the banner view's load listener if
 * that listener is set.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.BannerAdView

internal class ViewLoadDispatcher(
    private val bannerView: BannerAdView
) : (ImageAd, String) -> Unit {

    override fun invoke(loadedAd: ImageAd, cliUbid: String) {
        bannerView.onViewLoadListener?.invoke(
            AdMappers.adItemToMap(loadedAd),
            cliUbid
        )
    }

}
