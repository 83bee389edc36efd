/*
 * Picks the PDA view class from the NativeAdStyle and fills it from PDAAdSettings plus the
 * AdsConfig given at construction. It returns that view's getView(), or null on failure.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.PDAAdHorizontalView
import com.ai.osmos.ads.views.PDAAdVerticalView
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.models.enums.NativeAdStyle

class PDAAdViewManager internal constructor(private val config: AdsConfig) {

    /**
     * Builds a PDA view: VERTICAL puts the banner above the product list, HORIZONTAL beside it.
     */
    fun showAd(context: Context, ad: Map<String, Any>, adType: NativeAdStyle, adViewSettings: PDAAdSettings): View? {
        // The try covers both branches, so a throw from either view's constructor or from
        // getView() ends in the catch below.
        try {
            // As an expression, this when over the enum must cover every NativeAdStyle value
            // without an else, so adding a style value stops this compiling until it gets a
            // branch.
            return when (adType) {
                // adType is passed on unchanged, so the vertical view always receives VERTICAL.
                NativeAdStyle.VERTICAL -> PDAAdVerticalView(
                    context = context,
                    adData = ad,
                    adType = adType,
                    adWidth = adViewSettings.width,
                    adHeight = adViewSettings.height,
                    pdaAdCustomStyle = adViewSettings.pdaAdCustomStyle,
                    adLabelText = adViewSettings.adLabelText,
                    adLabelAlignment = adViewSettings.adLabelAlignment,
                    headerView = adViewSettings.headerView,
                    attrs = adViewSettings.attrs,
                    errorCallback = adViewSettings.errorCallback,
                    adsConfig = config
                ).getView()

                // Takes the same arguments as the vertical branch; only the view class differs,
                // and this view receives HORIZONTAL.
                NativeAdStyle.HORIZONTAL -> PDAAdHorizontalView(
                    context = context,
                    adData = ad,
                    adType = adType,
                    adWidth = adViewSettings.width,
                    adHeight = adViewSettings.height,
                    pdaAdCustomStyle = adViewSettings.pdaAdCustomStyle,
                    adLabelText = adViewSettings.adLabelText,
                    adLabelAlignment = adViewSettings.adLabelAlignment,
                    headerView = adViewSettings.headerView,
                    attrs = adViewSettings.attrs,
                    errorCallback = adViewSettings.errorCallback,
                    adsConfig = config
                ).getView()
            }
        } catch (e: Exception) {
            // Any construction failure becomes a null return with code PDA_AD_CREATION_FAILED;
            // without an errorCallback the failure goes unreported.
            adViewSettings.errorCallback?.onError("PDA_AD_CREATION_FAILED", e.message ?: "Unknown error", e)
            // Both branches end here with null, so without an errorCallback the caller cannot tell
            // which failure occurred or why.
            return null
        }
    }
}
