package com.ai.osmos.internal

import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver

internal class VideoPlayerObserverReset(private val observer: VideoPlayerLifecycleObserver) : () -> Unit {
    override fun invoke() {
        // Dropping the reference stops this observer from driving the controller on later
        // lifecycle events.
        observer.adSession = null
    }
}
