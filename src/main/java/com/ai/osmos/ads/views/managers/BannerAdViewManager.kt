/*
 * Builds a classic Android View banner from an ad map by passing the settings fields and this
 * manager's config into BannerAdView, then returning its view.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.internal.AdsConfig

class BannerAdViewManager internal constructor(private val config: AdsConfig) {

    /**
     * Returns null instead of throwing, so callers must null-check before adding the result to a
     * layout.
     */
    fun showAd(context: Context, ad: Map<String, Any>, adViewSettings: BannerAdSettings): View? {
        try {
            val adView = BannerAdView(
                context = context,
                adData = ad,
                width = adViewSettings.width,
                height = adViewSettings.height,
                adLabelText = adViewSettings.adLabelText,
                adLabelAlignment = adViewSettings.adLabelAlignment,
                errorListener = adViewSettings.errorCallback,
                config = config,
                attrs = adViewSettings.attrs
            )
            return adView.getView()
        } catch (e: Exception) {
            // Exceptions from construction or getView reach errorCallback as
            // BANNER_CREATION_FAILED, with "Unknown error" when there is no message; without a
            // callback, only the null return signals failure.
            adViewSettings.errorCallback?.onError("BANNER_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }
}
