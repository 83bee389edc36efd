package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.BaseAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BannerAdLoader (
    private val params: Map<String, Any>,
    private val banner: BannerAdView,
    private val context: Context
) {
    suspend fun load() {
        try {
            // A missing "ad" entry, or one that is not AdConfig, gets the missing-ad placeholder
            // instead of rendering.
            when (val ad = params["ad"] as? AdConfig) {
                null -> {
                    // Every branch switches to Dispatchers.Main before touching the banner.
                    withContext(Dispatchers.Main) { BannerMissingAdPlaceholder(banner, context)() }
                }
                else -> {
                    val cliUbid = BaseAdView.idOrEmpty(ad)
                    // Image and video creatives go through the same renderer; any other creative
                    // name falls back to BannerUnsupportedCrtPlaceholder.
                    when {
                        BaseAdView.isImageCrt(ad.getName()) -> {
                            withContext(Dispatchers.Main) { BannerAdRenderer(banner, ad, context, cliUbid).render() }
                        }
                        BaseAdView.isVideoCrt(ad.getName()) -> {
                            withContext(Dispatchers.Main) { BannerAdRenderer(banner, ad, context, cliUbid).render() }
                        }
                        else -> {
                            withContext(Dispatchers.Main) { BannerUnsupportedCrtPlaceholder(banner, context)() }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { addHiddenBannerPlaceholder(banner, context) }
        }
    }
}
