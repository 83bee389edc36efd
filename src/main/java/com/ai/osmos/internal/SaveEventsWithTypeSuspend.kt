package com.ai.osmos.internal

/**
 * Suspendable action that records an impression with the given type and events in [store].
 */
internal class SaveEventsWithTypeSuspend(
  private val store: AdTracker,
  private val id: String,
  private val name: String,
  private val type: Int,
  private val events: Array<TPElement>?
) {
  suspend operator fun invoke() {
    // Like the click action, but goes to trackImpression with the extra type.
    store.trackImpression(creativeId = id, targetVastAdContent = name, remainingDuration = type, trackingUrls = events)
  }
}
