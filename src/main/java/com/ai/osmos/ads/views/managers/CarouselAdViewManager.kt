package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.CarouselAdView
import com.ai.osmos.internal.AdsConfig

class CarouselAdViewManager internal constructor(private val config: AdsConfig) {

    /**
     * Builds a horizontal list of the cards of the carousel ad in [ad] (its "ad" entry), or reports
     * CAROUSEL_CREATION_FAILED and returns null.
     */
    fun showAd(context: Context, ad: Map<String, Any>, adViewSettings: CarouselAdSettings): View? {
        try {
            val adView = CarouselAdView(
                context = context,
                adData = ad,
                maxWidth = adViewSettings.width,
                maxHeight = adViewSettings.height,
                maxCardWidth = adViewSettings.elementWidth,
                maxCardHeight = adViewSettings.elementHeight,
                adLabelText = adViewSettings.adLabelText,
                adLabelAlignment = adViewSettings.adLabelAlignment,
                errorCallbackParam = adViewSettings.errorCallback,
                config = config,
                attributeSet = adViewSettings.attrs
            )
            return adView.getView()
        } catch (e: Exception) {
            // Any construction failure becomes a null return with code CAROUSEL_CREATION_FAILED;
            // without an errorCallback the failure goes unreported.
            adViewSettings.errorCallback?.onError("CAROUSEL_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }
}
