package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

internal class BannerAdRefreshLambda(
    private val bannerView: BannerAdView,
    private val context: Context
) {
    /**
     * Refresh does the same as load: it adds the hidden placeholder.
     */
    suspend operator fun invoke() {
        bannerView.addHiddenPlaceholder(context)
    }
}
