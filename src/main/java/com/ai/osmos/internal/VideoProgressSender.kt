/*
 * Forwards a video's progress and duration to the tracker unchanged.
 */
package com.ai.osmos.internal

internal suspend fun sendVideoProgress(tracker: AdTracker, uclid: String, cliUbid: String, progress: Float, duration: Float) {
    tracker.trackVideoProgress(uclid, cliUbid, progress, duration)
}
