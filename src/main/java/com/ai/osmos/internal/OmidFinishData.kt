/*
 * Carries a session's identifiers along with its attempt count and retry cap.
 */
package com.ai.osmos.internal

data class OmidFinishData(
    val sessionId: String,
    val uclid: String,
    val cliUbid: String,
    val attemptCount: Int,
    val maxRetries: Int
) {
    companion object
}
