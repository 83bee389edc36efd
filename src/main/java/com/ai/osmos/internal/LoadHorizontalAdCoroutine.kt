package com.ai.osmos.internal

import android.content.Context

import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdHorizontalView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeAdHorizontalView.loadHorizontalAd(
    adResponse: Map<String, Any?>,
    context: Context
) {
    // Every path switches to the main thread, and any exception here falls through to the refresh
    // job.
    try {
        val ad = (adResponse["ad"] as? AdConfig)
        if (ad != null) {
            val cliUbid = BaseAdView.idOrEmpty(ad)
            // Full content is drawn only for a NativeAd with a non-empty name and image URL; other
            // ads use the loader.
            if (ad is NativeAd && ad.name.isNotEmpty() && ad.imageUrl?.isNotEmpty() == true) {
                withContext(Dispatchers.Main) {
                    renderHorizontalAd(this@loadHorizontalAd, ad, context, cliUbid)
                }
            } else {
                withContext(Dispatchers.Main) { addNativeHorizontalUnsupportedAdPlaceholder(this@loadHorizontalAd, context) }
            }
        } else {
            // A missing "ad" entry or a value of another type ends up here.
            withContext(Dispatchers.Main) { NativeHorizontalMissingAdPlaceholder(this@loadHorizontalAd, context).run() }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { NativeHorizontalLoadFailurePlaceholder(this@loadHorizontalAd, context).run() }
    }
}
