package com.ai.osmos.internal

/**
 * Suspendable action that passes the given identifiers and events to [store].
 *
 * @param store The AdTracker instance the events are handed to.
 * @param id The first identifier for the event.
 * @param name The second identifier for the event.
 * @param events Array of tracking elements.
 */
internal class SaveEventsSuspend(
  private val store: AdTracker,
  private val id: String,
  private val name: String,
  private val events: Array<TPElement>?
) {

  suspend operator fun invoke() {
    // Events are handed to trackClick, with id and name passed in the order they were given.
    store.trackClick(creativeId = id, targetVast = name, trackingUrls = events)
  }
}
