package com.ai.osmos.ads.views.managers

import android.app.Activity
import android.view.View
import com.ai.osmos.ads.views.PIPAdView
import com.ai.osmos.internal.AdsConfig

class PIPAdViewManager internal constructor(private val config: AdsConfig) {

    /**
     * The PIP floats over the given activity, so it needs an Activity rather than a Context.
     */
    fun showAd(activity: Activity, ad: Map<String, Any>, adViewSettings: PIPAdSettings): View? {
        try {
            val adView = PIPAdView(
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
            // Any construction failure becomes a null return with code PIP_CREATION_FAILED, so
            // callers must handle a missing view; without an errorCallback the failure goes
            // unreported.
            adViewSettings.errorCallback?.onError("PIP_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }
}
