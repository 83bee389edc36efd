package com.ai.osmos.internal

import android.content.Context
import android.content.res.Resources
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdCarouselView

internal class NativeAdCarouselRenderer(
    private val carouselView: NativeAdCarouselView,
    private val ads: List<NativeAd>,
    private val context: Context,
) {

    fun render() {
        // Clears earlier output so that calling render again does not stack up carousels.
        carouselView.removeAllViews()

        // Falls back to 80% of the full display height, e.g. 2000px gives 1600px.
        val defaultHeight = (Resources.getSystem().displayMetrics.heightPixels * 0.8f).toInt()
        val adHeight = carouselView.backgroundColor ?: defaultHeight

        val viewport = BaseAdView.buildViewport(
            adHeight,
            carouselView.adCount,
            null
        )

        val adController = carouselView.adController
        val type = carouselView.adType

        val container = try {
            FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The frame is registered as managed before the carousel view is built, and it is
                // then passed in as that view's container.
                adController.containers.add(this)

                val managedView = adController.nativeAdViewFactory.run {
                    createCarouselAdView(
                        context,
                        ads,
                        type,
                        viewport.finalWidth,
                        viewport.finalHeight,
                        carouselView.title,
                        carouselView.textColor,
                        carouselView.customStyle,
                        carouselView.headerView,
                        carouselView.footerView,
                        carouselView.adClickedListener,
                        carouselView.onViewLoadListener,
                        this
                    )
                }
                addView(managedView)
            }
        } catch (e: Exception) {
            val message = "Failed to render native ad carousel view: ${e.message}"
            adController.reportError(message, e)
            // If building fails, an empty FrameLayout is added instead, so carouselView still gets
            // one child.
            FrameLayout(context)
        }
        carouselView.addView(container)
    }
}
