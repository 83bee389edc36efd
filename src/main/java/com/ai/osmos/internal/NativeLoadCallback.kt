package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdHorizontalView

internal class NativeLoadCallback(
    private val view: NativeAdHorizontalView,
    private val adResult: NativeAd,
    private val adId: String
) : (Map<*, *>) -> Unit {
    /**
     * The content argument is ignored. The listener gets the stored ad result and id.
     */
    override fun invoke(content: Map<*, *>) {
        view.onViewLoadListener?.invoke(AdMappers.adItemToMap(adResult), adId)
    }
}
