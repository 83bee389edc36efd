package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.CarouselAdView

class CarouselAdLoader2(
    private val adSource: AdContent,
    private val carouselView: CarouselAdView,
    private val context: Context,
    private val cliUbid: String
) {
    fun load() {
        // Any content that is not a CarouselAd gets a hidden placeholder instead of a layout.
        val ad = adSource as? CarouselAd
        if (ad != null) {
            carouselView.addView(
               carouselView.carouselLoader.createCarouselLayout(
                   context,
                   carouselView.imageWidth,
                   carouselView.imageHeight,
                   carouselView.maxWidth,
                   carouselView.maxHeight,
                   carouselView.crt,
                   carouselView.itemCount,
                   cliUbid,
                   ad.elements.width,
                   ad,
                   carouselView.itemClickedListener,
                   { map ->
                       carouselView.onViewLoadListener?.invoke(
                           ad.adItemToMap(),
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
