package com.ai.osmos.internal

/**
 * Suspendable action that records an impression with the given position and events in [store].
 */
internal class ImpressionTrackingTask(
  private val store: AdTracker,
  private val uclid: String,
  private val cliUbid: String,
  private val position: Int,
  private val events: Array<TPElement>?
) {
  suspend operator fun invoke() {
    // Like the click action, but goes to trackImpression with the extra position.
    store.trackImpression(uclid = uclid, cliUbid = cliUbid, position = position, trackingUrls = events)
  }
}
