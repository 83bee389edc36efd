package com.ai.osmos.internal

import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver

internal class VideoObserverReset(
    private val observer: VideoPlayerLifecycleObserver
) : () -> Unit {

    /**
     * Detaches the ad session from the observer when this is invoked.
     */
    override fun invoke() {
        // Dropping the reference stops this observer from driving the ad session on later
        // lifecycle events.
        observer.adSession = null
    }

}
