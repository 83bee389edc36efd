package com.ai.osmos.ads.views.managers

import android.app.Activity
import android.view.View
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.internal.AdsConfig

class InterstitialAdViewManager internal constructor(private val config: AdsConfig) {

    /**
     * Shows the ad in [ad] (its "ad" entry) in a popup over [activity], and returns the view that
     * holds it, or reports INTERSTITIAL_CREATION_FAILED and returns null. The popup is a dialog,
     * so it needs a live Activity.
     */
    fun showAd(activity: Activity, ad: Map<String, Any>, adViewSettings: InterstitialAdSettings): View? {
        try {
            val adView = InterstitialAdView(
                context = activity,
                adData = ad,
                width = adViewSettings.width,
                height = adViewSettings.height,
                margin = adViewSettings.alignment,
                position = adViewSettings.coordinates,
                clientUbid = adViewSettings.adLabelText,
                duration = adViewSettings.adLabelAlignment,
                attrs = adViewSettings.attrs,
                errorCallback = adViewSettings.errorCallback,
                config = config
            )
            return adView.getView()
        } catch (e: Exception) {
            // Any construction failure becomes a null return with code
            // INTERSTITIAL_CREATION_FAILED; without an errorCallback the failure goes unreported.
            adViewSettings.errorCallback?.onError("INTERSTITIAL_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }
}
