package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdVerticalView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NativeVerticalAdLoader(
    private val adData: Map<String, Any?>,
    private val adView: NativeAdVerticalView,
    private val context: Context
) {

    /**
     * Chooses one of three paths, each run on Main: render when the ad has a product name and
     * image URL, a hidden placeholder when it does not, and one when there is no ad. Any exception
     * falls back to the load-failure placeholder.
     */
    suspend fun load() {
        try {
            val ad = adData["ad"] as? AdConfig
            if (ad != null) {
                // The cliUbid is worked out before the render choice and is used only by the
                // renderer.
                val cliUbid = BaseAdView.idOrEmpty(ad)
                val hasValidProduct = ad is NativeAd &&
                    ad.name.isNotEmpty() && !ad.imageUrl.isNullOrEmpty()

                if (hasValidProduct) {
                    val renderer = NativeAdRenderer(adView, ad, context, cliUbid)
                    withContext(Dispatchers.Main) { renderer.render() }
                } else {
                    val placeholder = NativeVerticalIncompleteAdPlaceholder(adView, context)
                    withContext(Dispatchers.Main) { placeholder.invoke() }
                }
            } else {
                withContext(Dispatchers.Main) { adView.addNativeVerticalMissingAdPlaceholder(context) }
            }
        } catch (_: Exception) {
            withContext(Dispatchers.Main) { adView.addNativeVerticalLoadFailurePlaceholder(context) }
        }
    }
}
