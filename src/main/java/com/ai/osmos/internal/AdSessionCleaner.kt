package com.ai.osmos.internal

import kotlinx.coroutines.CoroutineScope

internal class AdSessionCleaner(
    val coroutineScope: CoroutineScope,
    val adTracker: AdTracker,
    val config: AdsConfig
) {
    val primaryAdsLazy = lazy(ServiceFactory(this))
    val secondaryAdsLazy = lazy(ContextDataFactoryLambda(this))

    /**
     * Reading value builds each lazy, so clearing may create instances just to null their
     * listeners.
     */
    fun clearListeners() {
        with(primaryAdsLazy.value) {
            rendererLoader.errorCallback = null
            loader.errorCallback = null
        }
        with(secondaryAdsLazy.value) {
            renderer.errorCallback = null
            videoLoader.errorCallback = null
        }
    }
}
