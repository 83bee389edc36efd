package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView

internal class CarouselAdFactory(
    private val context: Context,
    private val carouselView: MultiAdCarouselView,
) : () -> AdRequestManager {

    /**
     * Each call builds a new AdRequestManager from the carousel's scope and config, passing the given
     * context rather than applicationContext.
     */
    override fun invoke(): AdRequestManager {
        // Both branches build the same AdRequestManager, so the applicationContext check does not change
        // the result.
        val factory: () -> AdRequestManager = if (context.applicationContext != null) {
            { AdRequestManager(carouselView.coroutineScope, carouselView.config, context) }
        } else {
            { AdRequestManager(carouselView.coroutineScope, carouselView.config, context) }
        }
        return factory()
    }
}
