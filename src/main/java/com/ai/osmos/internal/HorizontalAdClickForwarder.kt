package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdHorizontalView

/** Forwards an ad click from a [NativeAdHorizontalView] to its ad-clicked listener. */
internal class HorizontalAdClickForwarder(
    private val view: NativeAdHorizontalView,
    private val nativeAd: NativeAd,
) : Function1<Map<*, *>, Unit> {
    /**
     * The incoming map is ignored. The listener always gets the map built from nativeAd.
     */
    override fun invoke(map: Map<*, *>) {
        view.adClickedListener?.invoke(AdMappers.adItemToMap(nativeAd))
    }
}
