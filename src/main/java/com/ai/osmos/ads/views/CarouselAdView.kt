package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.renderer.loaders.CarouselAdLoader
import com.ai.osmos.ads.views.interfaces.CarouselAdViewInterface
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.CarouselAdTrackerFactory
import com.ai.osmos.internal.CarouselAdViewLoader
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Carousel ad view.
 *
 * @param context Context used to create the view
 * @param adData Ad data to load; an empty map shows a hidden placeholder
 * @property maxWidth Maximum width of the carousel, in dp
 * @property maxHeight Maximum height of the carousel, in dp
 * @property maxCardWidth Maximum width of each card, in dp
 * @property maxCardHeight Maximum height of each card, in dp
 * @param errorCallbackParam Error callback for ad operations
 * @param config Configuration container for ad view parameters
 */
class CarouselAdView
internal constructor(
    context: Context,
    adData: Map<String, Any>,
    internal val maxWidth: Int?,
    internal val maxHeight: Int?,
    internal val maxCardWidth: Int?,
    internal val maxCardHeight: Int?,
    internal val adLabelText: String?,
    internal val adLabelAlignment: Int?,
    errorCallbackParam: ErrorCallback?,
    config: AdsConfig,
    attributeSet: AttributeSet? = null,
) : BaseAdView(context, attributeSet, config), CarouselAdViewInterface {

    /* Internal Components */
    // Although declared lazy, this is created during construction because carouselLoader below
    // needs it.
    private val carouselTracker: AdTracker by lazy(CarouselAdTrackerFactory(this, context))
    internal val carouselLoader = CarouselAdLoader(coroutineScope, carouselTracker)

    // Runs after the property initializers above, so carouselLoader and the tracker already exist
    // here.
    init {
        // Set error callback if provided
        errorCallbackParam?.let { callback ->
            this.errorCallback = callback
            // One callback is shared by the view, the tracker, and the loader's image loader
            // and player controller.
            carouselTracker.errorCallback = callback
            carouselLoader.imageLoader.errorCallback = callback
            carouselLoader.playerController.errorCallback = callback
        }
        // An empty map shows a hidden placeholder instead of loading.
        if (adData.isNotEmpty()) {
            loadAd(
                adData, context
            )
        } else {
            addHiddenPlaceholder(context = context)
        }
    }

    override fun getView(): View = this

    /* Operations */
    /**
     * Clears the view and loads the carousel asynchronously on the IO dispatcher.
     * @param adData Ad data payload
     * @param context Context used to build the carousel
     */
    override fun loadAd(
        adData: Map<String, Any>,
        context: Context,
    ) {
        // Views are cleared on the calling thread before loading starts on IO. The coroutine still
        // belongs to coroutineScope's job.
        removeAllViews()
        coroutineScope.launch(Dispatchers.IO) {
            CarouselAdViewLoader(
                carouselView = this@CarouselAdView,
                params = adData,
                context = context
            )()
        }
    }

    // This overload does nothing.
    override fun loadAd(
        adData: Map<String, Any>,
        activity: Activity,
    ) {
    }

    // Carousel resources and callbacks are released before the base class cancels the job and
    // clears listeners.
    override fun onDetachedFromWindow() {
        carouselLoader.releaseSharedSession()
        carouselLoader.imageLoader.errorCallback = null
        carouselTracker.errorCallback = null
        errorCallback = null
        super.onDetachedFromWindow()
    }
}
