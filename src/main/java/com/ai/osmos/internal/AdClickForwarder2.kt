package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdHorizontalView

/** Forwards an ad click from a [NativeAdHorizontalView] to its ad-clicked listener. */
internal class AdClickForwarder2(
    private val view: NativeAdHorizontalView,
    private val clickData: NativeAdData,
) : Function1<Map<String, @kotlin.jvm.JvmSuppressWildcards Any?>, Unit> {
    /**
     * The incoming map is ignored. The listener always gets the map built from clickData.
     */
    override fun invoke(it: Map<String, @kotlin.jvm.JvmSuppressWildcards Any?>) {
        view.adClickedListener?.invoke(AdMappers.adItemToMap(clickData))
    }
}
