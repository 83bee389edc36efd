package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.PDAAdVerticalView

/**
 * Refreshing only swaps in a hidden placeholder and loads no new ad.
 */
internal suspend fun refreshVerticalAd(
    adView: PDAAdVerticalView,
    context: Context
) {
    adView.addHiddenPlaceholder(context)
}
