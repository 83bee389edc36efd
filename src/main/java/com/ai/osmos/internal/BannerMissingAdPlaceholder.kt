package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

internal class BannerMissingAdPlaceholder(
    private val bannerView: BannerAdView,
    private val context: Context
) {
    /**
     * Like BannerUnsupportedCrtPlaceholder, it only adds the hidden placeholder.
     */
    suspend operator fun invoke() {
        bannerView.addHiddenPlaceholder(context)
    }
}
