package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdHorizontalView

internal class NativeLoadCallback(
    private val view: NativeAdHorizontalView,
    private val adResult: AdContent2,
    private val adId: String
) : (Map<String, Any?>) -> Unit {
    /**
     * The content argument is ignored. The listener gets the stored ad result and id.
     */
    override fun invoke(content: Map<String, Any?>) {
        view.onViewLoadListener?.invoke(AdMappers.contentToMap(adResult), adId)
    }
}
