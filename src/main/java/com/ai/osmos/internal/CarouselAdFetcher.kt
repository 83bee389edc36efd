/*
 * Renders a carousel of native ads from the "ad" entry of data on the main thread, falling back to
 * a hidden placeholder when that entry is missing or not a list.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdCarouselView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchCarouselAds(
    data: Map<String, Any>,
    adView: NativeAdCarouselView,
    context: Context
) {
    try {
        val dataList = data["ad"] as? List<NativeAd>
        if (dataList != null) {
            withContext(Dispatchers.Main) {
                NativeAdCarouselRenderer(
                    adView,
                    dataList,
                    context
                ).render()
            }
        } else {
            // With no ad list only the hidden placeholder is added, and nothing is rendered.
            withContext(Dispatchers.Main) {
                NativeCarouselMissingAdPlaceholder(
                    adView,
                    context
                ).run()
            }
        }
    } catch (e: Exception) {
        // Any exception from the cast, the rendering or the placeholder step still ends with a
        // hidden placeholder added on the main thread.
        withContext(Dispatchers.Main) {
            adView.addHiddenPlaceholder(context)
        }
    }
}
