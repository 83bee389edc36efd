package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView

/**
 * Showing only adds a hidden placeholder using the given context.
 */
internal suspend fun InterstitialAdView.showInterstitialAd(context: Context) {
    addHiddenPlaceholder(context)
}
