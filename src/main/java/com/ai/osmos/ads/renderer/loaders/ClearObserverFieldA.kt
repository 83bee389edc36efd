package com.ai.osmos.ads.renderer.loaders

/**
 * Invoking this drops the observer's session reference; the session is not finished.
 */
class ClearObserverFieldA internal constructor(internal val observer: ImageLifecycleObserver) : () -> Unit {
    override fun invoke() {
        observer.session = null
    }
}
