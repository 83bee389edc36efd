package com.ai.osmos.ads.views.managers

import android.app.Activity
import android.view.View
import com.ai.osmos.ads.views.SliderAdView
import com.ai.osmos.internal.AdsConfig

class SliderAdViewManager internal constructor(private val config: AdsConfig) {

    /**
     * Shows the image or video ad in [ad] (its "ad" entry) as a slider over [activity], and returns
     * the view that loads it, or reports SLIDER_CREATION_FAILED and returns null. The slider is
     * added to the activity's window, so it needs an Activity.
     */
    fun showAd(activity: Activity, ad: Map<String, Any>, adViewSettings: SliderAdSettings): View? {
        try {
            val adView = SliderAdView(
                activity = activity,
                adData = ad,
                width = adViewSettings.width,
                height = adViewSettings.height,
                coordinates = adViewSettings.coordinates,
                adLabelText = adViewSettings.adLabelText,
                adLabelAlignment = adViewSettings.adLabelAlignment,
                attrs = adViewSettings.attrs,
                errorCallback = adViewSettings.errorCallback,
                config = config
            )
            return adView.getView()
        } catch (e: Exception) {
            // Any construction failure becomes a null return with code SLIDER_CREATION_FAILED;
            // without an errorCallback the failure goes unreported.
            adViewSettings.errorCallback?.onError("SLIDER_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }
}
