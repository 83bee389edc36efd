package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.CarouselAdView

class CarouselAdViewBinder(
    private val adSource: AdConfig,
    private val carouselView: CarouselAdView,
    private val context: Context,
    private val cliUbid: String
) {
    fun load() {
        // Any content that is not a CarouselAd gets a hidden placeholder instead of a layout.
        val ad = adSource as? CarouselAd
        if (ad != null) {
            carouselView.addView(
               carouselView.carouselLoader.createCarouselAd(
                   context,
                   carouselView.imageWidth,
                   carouselView.imageHeight,
                   carouselView.maxWidth,
                   carouselView.maxHeight,
                   carouselView.backgroundColor,
                   carouselView.itemCount,
                   cliUbid,
                   ad.elements.carouselCards,
                   ad,
                   carouselView.itemClickedListener,
                   { map ->
                       carouselView.onViewLoadListener?.invoke(
                           AdMappers.adItemToMap(ad),
                           cliUbid
                       )
                   },
                   carouselView.onActionListener
               )
           )
        } else {
            carouselView.addHiddenPlaceholder(context)
        }
    }
}
