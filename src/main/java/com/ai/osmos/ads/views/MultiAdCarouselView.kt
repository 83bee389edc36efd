/*
 * Hosts a carousel of several ads. A lazily created tracker and a CarouselAdLoader share the base
 * view's coroutine scope. A non-null error callback is passed to the tracker and to the loader's
 * image loader and player controller. Construction either renders the ad data on the IO dispatcher
 * or adds a hidden placeholder for an empty map. Detaching releases the loader's shared session
 * and clears some of those callback references.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.renderer.loaders.CarouselAdLoader
import com.ai.osmos.ads.views.interfaces.MultiAdCarouselViewInterface
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.MultiAdCarouselTrackerFactory
import com.ai.osmos.internal.MultiAdCarouselRenderAction
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MultiAdCarouselView internal constructor(
    context: Context,
    adData: Map<String, Any>,
    val width: Int?,
    val height: Int?,
    val margin: Int?,
    val position: Int?,
    val clientUbid: String?,
    val duration: Int?,
    errorCallback: ErrorCallback?,
    config: AdsConfig,
    attrs: AttributeSet? = null

) : BaseAdView(context, attrs, config), MultiAdCarouselViewInterface {


    /**
     * Lazy in form, but resolved at once because carouselController reads it at construction.
     */
    private val carouselTracker: AdTracker by lazy(MultiAdCarouselTrackerFactory(context, this))
    internal val carouselController: CarouselAdLoader = CarouselAdLoader(coroutineScope, carouselTracker)


    init {

        // The loader itself is not given the callback, only its image loader and player
        // controller.
        if (errorCallback != null) {
            this.errorCallback = errorCallback
            carouselTracker.errorCallback = errorCallback
            carouselController.imageLoader.errorCallback = errorCallback
            carouselController.playerController.errorCallback = errorCallback
        }

        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            this.addHiddenPlaceholder(context)
        }
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // Previous children, including a placeholder, are removed on the calling thread before
        // rendering starts on the IO dispatcher.
        this.removeAllViews()
        coroutineScope.launch(Dispatchers.IO) {
            MultiAdCarouselRenderAction(this@MultiAdCarouselView, adData, context)()
        }

    }


    override fun loadAd(adData: Map<String, Any>, activity: Activity) {}

    override fun getView(): View {
        return this
    }

    override fun onDetachedFromWindow() {
        // The shared session is released before the error callbacks are cleared.
        carouselController.releaseSharedSession()

        carouselController.imageLoader.errorCallback = null
        carouselTracker.errorCallback = null
        errorCallback = null
        super.onDetachedFromWindow()
    }

}
