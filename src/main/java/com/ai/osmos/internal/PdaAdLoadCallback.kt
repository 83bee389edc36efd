/*
 * A function object that forwards ad data and cliUbid to the vertical view's onViewLoadListener
 * and does nothing when that listener is null.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.PDAAdVerticalView

internal class PdaAdLoadCallback(
    private val adView: PDAAdVerticalView,
) : (Map<String, Any?>, String) -> Unit {
    override fun invoke(adData: Map<String, Any?>, cliUbid: String) {
        adView.onViewLoadListener?.invoke(adData, cliUbid)
    }
}
