/*
 * Maps each settings type field by field onto the matching native view's constructor, adds the
 * AdsConfig given at construction, and returns what that view's getView() gives. The two card
 * methods share NativeAdSettings and differ only in the view class and the failure code. showAd
 * instead takes the host's content view and NativeAdContentSettings.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.NativeAdHorizontalView
import com.ai.osmos.ads.views.NativeAdVerticalView
import com.ai.osmos.ads.views.NativeAdView
import com.ai.osmos.internal.AdsConfig

/**
 * One manager for the three native layouts: a vertical card, a horizontal card, and the host's own
 * content view. Each show method returns the view, or reports a creation failure to the settings'
 * error callback and returns null.
 */
class NativeAdViewManager internal constructor(private val config: AdsConfig) {

    /**
     * Fails with code NATIVE_VERTICAL_CREATION_FAILED; without an errorCallback, a failure shows
     * only as the null return.
     */
    fun showVerticalAd(context: Context, ad: Map<String, Any>, adViewSettings: NativeAdSettings): View? {
        try {
            // ctaView goes in as headerView and overlayView as footerView; the view, not this
            // manager, decides where they are placed.
            val adView = NativeAdVerticalView(
                context = context,
                adData = ad,
                adWidth = adViewSettings.width,
                adHeight = adViewSettings.height,
                adLabelText = adViewSettings.adLabelText,
                adLabelAlignment = adViewSettings.adLabelAlignment,
                customStyle = adViewSettings.customStyle,
                headerView = adViewSettings.ctaView,
                footerView = adViewSettings.overlayView,
                attrs = adViewSettings.attrs,
                errorCallback = adViewSettings.errorCallback,
                adsConfig = config
            )
            return adView.getView()
        } catch (e: Exception) {
            adViewSettings.errorCallback?.onError("NATIVE_VERTICAL_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }

    /**
     * Uses the same mapping as showVerticalAd; only the view class and the
     * NATIVE_HORIZONTAL_CREATION_FAILED code differ.
     */
    fun showHorizontalAd(context: Context, ad: Map<String, Any>, adViewSettings: NativeAdSettings): View? {
        try {
            val adView = NativeAdHorizontalView(
                context = context,
                adData = ad,
                adWidth = adViewSettings.width,
                adHeight = adViewSettings.height,
                adLabelText = adViewSettings.adLabelText,
                adLabelAlignment = adViewSettings.adLabelAlignment,
                customStyle = adViewSettings.customStyle,
                headerView = adViewSettings.ctaView,
                footerView = adViewSettings.overlayView,
                attrs = adViewSettings.attrs,
                errorCallback = adViewSettings.errorCallback,
                adsConfig = config
            )
            return adView.getView()
        } catch (e: Exception) {
            adViewSettings.errorCallback?.onError("NATIVE_HORIZONTAL_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }

    /**
     * Wraps the host's [contentView] so that a tap on it and its first time half on screen are
     * tracked for the ad.
     */
    fun showAd(
        context: Context,
        ad: Map<String, Any>,
        contentView: View,
        adViewSettings: NativeAdContentSettings = NativeAdContentSettings()
    ): View? {
        try {
            // contentView is required here, but the settings default to an empty
            // NativeAdContentSettings, so attrs and errorCallback may both be null.
            val adView = NativeAdView(
                context = context,
                adData = ad,
                contentView = contentView,
                attrs = adViewSettings.attrs,
                errorCallback = adViewSettings.errorCallback,
                adsConfig = config
            )
            return adView.getView()
        } catch (e: Exception) {
            // With the default settings there is no errorCallback, so a failure here is reported
            // only by returning null.
            adViewSettings.errorCallback?.onError("NATIVE_AD_CREATION_FAILED", e.message ?: "Unknown error", e)
            return null
        }
    }
}
