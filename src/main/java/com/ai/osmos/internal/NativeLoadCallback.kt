package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdHorizontalView

internal class NativeLoadCallback(
    private val view: NativeAdHorizontalView,
    private val nativeAd: NativeAd,
    private val cliUbid: String
) : (Map<*, *>) -> Unit {
    /**
     * The content argument is ignored. The listener gets the stored ad and cliUbid.
     */
    override fun invoke(content: Map<*, *>) {
        view.onViewLoadListener?.invoke(AdMappers.adItemToMap(nativeAd), cliUbid)
    }
}
