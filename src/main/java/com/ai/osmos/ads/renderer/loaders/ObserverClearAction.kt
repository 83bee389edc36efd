package com.ai.osmos.ads.renderer.loaders

/**
 * Clears the reference held by an [ImageLifecycleObserver].
 */
class ObserverClearAction internal constructor(private val observer: ImageLifecycleObserver) : () -> Unit {
    /**
     * Sets the observer's session to null; repeated calls change nothing.
     */
    override fun invoke() {
        observer.session = null
    }
}
