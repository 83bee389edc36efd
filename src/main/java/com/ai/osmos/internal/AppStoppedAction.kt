package com.ai.osmos.internal

import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver

/**
 * Action run when the host application is stopped.
 *
 * Reports the stop to the observer's state change handler together with its player.
 */
internal class AppStoppedAction(private val observer: VideoPlayerLifecycleObserver) : () -> Unit {
  override fun invoke() {
    // Always runs, with or without an ad tracker, so every stop reaches the state change
    // handler.
    observer.stateChangeHandler?.invoke(observer.player, "App stopped")
  }
}
