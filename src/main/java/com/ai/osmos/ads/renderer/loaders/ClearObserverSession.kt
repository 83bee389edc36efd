package com.ai.osmos.ads.renderer.loaders

/**
 * Invoking this drops the observer's session reference; the session is not finished.
 */
class ClearObserverSession internal constructor(internal val observer: ImageLifecycleObserver) : () -> Unit {
    override fun invoke() {
        observer.session = null
    }
}
