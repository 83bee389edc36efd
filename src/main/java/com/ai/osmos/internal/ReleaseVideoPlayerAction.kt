package com.ai.osmos.internal

import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver

/**
 * Action that releases the observer's player and clears its error callback.
 */
internal class ReleaseVideoPlayerAction(private val observer: VideoPlayerLifecycleObserver) : () -> Unit {
  override fun invoke() {
    // The error callback stays set while the player is released, then is cleared.
    observer.player.release()

    // Clear the error callback
    observer.errorCallback = null
  }
}
