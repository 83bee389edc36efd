package com.ai.osmos.internal

/**
 * Suspendable action that passes the given identifiers and tracking elements to [tracker].
 *
 * @param tracker The AdTracker instance the tracking elements are handed to.
 * @param uclid The ad's uclid.
 * @param cliUbid The ad's cliUbid.
 * @param trackingUrls Array of tracking elements.
 */
internal class ClickTrackingTask(
  private val tracker: AdTracker,
  private val uclid: String,
  private val cliUbid: String,
  private val trackingUrls: Array<TPElement>?
) {

  suspend operator fun invoke() {
    // Tracking elements are handed to trackClick, with uclid and cliUbid passed in the order they were given.
    tracker.trackClick(uclid = uclid, cliUbid = cliUbid, trackingUrls = trackingUrls)
  }
}
