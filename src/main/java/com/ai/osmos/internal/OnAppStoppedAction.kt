/*
 * Reports an "App stopped" state change, with the observer's player, to its state handler; does
 * nothing when no handler is set.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver

internal class OnAppStoppedAction(private val observer: VideoPlayerLifecycleObserver) : Function0<Unit> {
    override fun invoke() {
        observer.stateChangeHandler?.invoke(observer.player, "App stopped")
    }
}
