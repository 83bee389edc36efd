package com.ai.osmos.internal

import com.ai.osmos.ads.views.PDAAdHorizontalView

/**
 * Forwards a native ad to the view's item click listener, if one is set.
 */
internal class PdaHorizontalItemClickForwarder(
    private val view: PDAAdHorizontalView
) : Function1<Map<String, Any?>, Unit> {
    /**
     * Does nothing when no item click listener is set on the view.
     */
    override fun invoke(nativeAd: Map<String, Any?>) {
        view.adItemClickListener?.invoke(nativeAd)
    }
}
