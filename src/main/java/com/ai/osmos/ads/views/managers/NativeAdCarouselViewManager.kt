/*
 * Turns a fetched native carousel ad and its NativeAdCarouselSettings into a view, using the
 * AdsConfig given at construction.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.NativeAdCarouselView
import com.ai.osmos.internal.AdsConfig

class NativeAdCarouselViewManager internal constructor(private val config: AdsConfig) {

    /**
     * Builds a carousel of the product cards in [ad] (its "ad" entry is a list of products), or
     * reports NATIVE_CAROUSEL_CREATION_FAILED and returns null.
     */
    fun showAd(context: Context, ad: Map<String, Any>, adViewSettings: NativeAdCarouselSettings): View? {
        try {
            // cardStyle is handed over as adType, so it alone picks the card layout; ignoredValue
            // is always passed null.
            val adView = NativeAdCarouselView(
                context = context,
                adData = ad,
                adType = adViewSettings.cardStyle,
                adWidth = adViewSettings.width,
                adHeight = adViewSettings.height,
                ignoredValue = null,
                adLabelText = adViewSettings.adLabelText,
                textColor = adViewSettings.adLabelAlignment,
                customStyle = adViewSettings.customStyle,
                headerView = adViewSettings.ctaView,
                footerView = adViewSettings.overlayView,
                attrs = adViewSettings.attrs,
                errorCallback = adViewSettings.errorCallback,
                adsConfig = config
            )
            // The caller gets whatever getView() returns, not the NativeAdCarouselView itself.
            return adView.getView()
        } catch (e: Exception) {
            // Any construction failure becomes this code and a null return; with a null
            // errorCallback the failure goes unreported.
            adViewSettings.errorCallback?.onError("NATIVE_CAROUSEL_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }
}
