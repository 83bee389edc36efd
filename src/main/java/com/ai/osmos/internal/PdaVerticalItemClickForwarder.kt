/*
 * Passes a clicked item's map to the vertical view's click listener, reading it at click time and
 * doing nothing when it is null.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.PDAAdVerticalView

internal class PdaVerticalItemClickForwarder(
    private val adView: PDAAdVerticalView
) : (Map<String, Any?>) -> Unit {

    override fun invoke(nativeAd: Map<String, Any?>) {
        adView.adItemClickListener?.invoke(nativeAd)
    }
}
