package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.internal.AdsConfig

class MultiAdCarouselViewManager internal constructor(private val config: AdsConfig) {

    /**
     * Builds one horizontal list of the ads in [ad] (its "ad" entry is a list of ads), or reports
     * MULTI_AD_CAROUSEL_CREATION_FAILED and returns null.
     */
    fun showAd(context: Context, ad: Map<String, Any>, adViewSettings: CarouselAdSettings): View? {
        try {
            val adView = MultiAdCarouselView(
                context = context,
                adData = ad,
                width = adViewSettings.width,
                height = adViewSettings.height,
                margin = adViewSettings.elementWidth,
                position = adViewSettings.elementHeight,
                clientUbid = adViewSettings.adLabelText,
                duration = adViewSettings.adLabelAlignment,
                errorCallback = adViewSettings.errorCallback,
                config = config,
                attrs = adViewSettings.attrs
            )
            return adView.getView()
        } catch (e: Exception) {
            // Any construction failure becomes a null return with code
            // MULTI_AD_CAROUSEL_CREATION_FAILED; without an errorCallback the failure goes
            // unreported.
            adViewSettings.errorCallback?.onError("MULTI_AD_CAROUSEL_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }
}
