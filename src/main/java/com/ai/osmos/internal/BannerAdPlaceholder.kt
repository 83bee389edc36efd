/*
 * Gives suspend code one call that has a banner view add its hidden placeholder.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

suspend fun addHiddenBannerPlaceholder(bannerAd: BannerAdView, context: Context) {
    bannerAd.addHiddenPlaceholder(context)
}
