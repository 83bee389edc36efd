/*
 * Posts an event payload to the tracking host's /events path through the registrar's retrying
 * sender.
 */
package com.ai.osmos.internal

import com.ai.osmos.utils.error.ErrorCallback

internal suspend fun postEvents(
  registrar: TrackingEventRegistrar,
  payload: Map<String, Any?>,
  errorCallback: ErrorCallback?
): Any? {
  val baseUrl = registrar.config.eventTrackingHost
  val url = "$baseUrl/events"
  return registrar.sendWithRetry(url, payload, errorCallback, false)
}
