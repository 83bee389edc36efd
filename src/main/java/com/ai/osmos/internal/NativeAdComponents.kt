/*
 * Bundles the scope, tracker and config that ad components share, and builds two component objects
 * lazily, each from a factory given this instance.
 */
package com.ai.osmos.internal

import kotlinx.coroutines.CoroutineScope

internal class NativeAdComponents(
    val coroutineScope: CoroutineScope,
    val adTracker: AdTracker,
    val config: AdsConfig
) {
    val adComponentsLazy = lazy(AdComponentsFactory(this))
    val adViewManagerLazy = lazy(AdViewManagerFactory(this))

    /**
     * Reading each value builds that object first if it has not been built yet.
     */
    fun clearListeners() {
        with(adComponentsLazy.value) {
            imageLoader.errorCallback = null
            videoLoader.errorCallback = null
        }
        with(adViewManagerLazy.value) {
            imageLoader.errorCallback = null
            videoLoader.errorCallback = null
        }
    }
}
