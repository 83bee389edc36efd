package com.ai.osmos.ads.renderer.loaders

/**
 * Clears the reference held by an [ImageLifecycleObserver].
 * Invoking this drops the observer's session reference; the session is not finished.
 */
class ClearObserverSession internal constructor(internal val observer: ImageLifecycleObserver) : () -> Unit {
    /**
     * Sets the observer's session to null; repeated calls change nothing.
     */
    override fun invoke() {
        observer.session = null
    }
}
