/*
 * Clears an image lifecycle observer's error callback when invoked as a function.
 */
package com.ai.osmos.ads.renderer.loaders

class ClearObserverErrorCallback internal constructor(internal val observer: ImageLifecycleObserver) : () -> Unit {
    override fun invoke() {
        observer.errorCallback = null
    }
}
