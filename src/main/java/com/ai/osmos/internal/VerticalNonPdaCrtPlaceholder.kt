package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.PDAAdVerticalView

/**
 * Only swaps in a hidden placeholder and loads no new ad.
 */
internal suspend fun addVerticalNonPdaCrtPlaceholder(
    adView: PDAAdVerticalView,
    context: Context
) {
    adView.addHiddenPlaceholder(context)
}
