package com.ai.osmos.internal

import android.content.Context

import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.InterstitialAdView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every branch switches to Dispatchers.Main before touching the view. Any exception while choosing
 * a branch falls back to InterstitialErrorPlaceholderAction.
 */
internal suspend fun launchInterstitialAd(
  adResponse: Map<String, Any?>,
  adView: InterstitialAdView,
  context: Context
): Unit {
  try {
    val ad = adResponse["ad"] as? AdConfig

    if (ad != null) {
      val cliUbid = BaseAdView.idOrEmpty(ad)

      val isImage = BaseAdView.isImageCrt(ad.name)

      // Image and video creatives go through the loader with the ad's cliUbid. Any other creative
      // name is shown directly.
      if (isImage || BaseAdView.isVideoCrt(ad.name)) {
        return withContext(Dispatchers.Main) {
          InterstitialAdLoader(ad, adView, context, cliUbid).load()
        }
      } else {
        return withContext(Dispatchers.Main) {
          adView.addInterstitialUnsupportedCrtPlaceholder(context)
        }
      }
    } else {
      // Taken when "ad" is absent or is not an AdConfig.
      return withContext(Dispatchers.Main) {
        InterstitialPlaceholderAction(adView, context)(this)
      }
    }
  } catch (e: Exception) {
    return withContext(Dispatchers.Main) {
      InterstitialErrorPlaceholderAction(adView, context)(this)
    }
  }
}
