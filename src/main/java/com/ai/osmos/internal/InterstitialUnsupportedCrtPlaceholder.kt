package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView

/**
 * Only adds a hidden placeholder using the given context.
 */
internal suspend fun InterstitialAdView.addInterstitialUnsupportedCrtPlaceholder(context: Context) {
    addHiddenPlaceholder(context)
}
