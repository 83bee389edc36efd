/*
 * Adds a hidden placeholder to the banner view through its addHiddenPlaceholder, using the
 * supplied context.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

internal class BannerUnsupportedCrtPlaceholder(
    private val bannerView: BannerAdView,
    private val context: Context
) {
    suspend operator fun invoke() {
        bannerView.addHiddenPlaceholder(context)
    }
}
