package com.ai.osmos.internal

/**
 * Suspendable action that passes the given identifiers and events to [store].
 *
 * @param store The AdTracker instance the events are handed to.
 * @param uclid The ad's uclid.
 * @param cliUbid The ad's cliUbid.
 * @param events Array of tracking elements.
 */
internal class ClickTrackingTask(
  private val store: AdTracker,
  private val uclid: String,
  private val cliUbid: String,
  private val events: Array<TPElement>?
) {

  suspend operator fun invoke() {
    // Events are handed to trackClick, with uclid and cliUbid passed in the order they were given.
    store.trackClick(uclid = uclid, cliUbid = cliUbid, trackingUrls = events)
  }
}
