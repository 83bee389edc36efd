package com.ai.osmos.internal

/**
 * Suspendable action that records an impression with the given position and tracking URLs
 * through [tracker].
 */
internal class ImpressionTrackingTask(
  private val tracker: AdTracker,
  private val uclid: String,
  private val cliUbid: String,
  private val position: Int,
  private val trackingUrls: Array<TPElement>?
) {
  suspend operator fun invoke() {
    // Like the click action, but goes to trackImpression with the extra position.
    tracker.trackImpression(uclid = uclid, cliUbid = cliUbid, position = position, trackingUrls = trackingUrls)
  }
}
