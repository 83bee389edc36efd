package com.ai.osmos.internal

/**
 * Callback that tracks an impression through the host's ad tracker,
 * leaving the remaining tracker parameters at their defaults.
 */
internal class TrackImpressionAction(private val host: NativeAdViewFactory) : (String, String) -> Unit {
  override fun invoke(uclid: String, cliUbid: String) {
    // Arguments pass through in order: uclid first, then cliUbid.
    host.adTracker.trackImpression(uclid, cliUbid)
  }
}
