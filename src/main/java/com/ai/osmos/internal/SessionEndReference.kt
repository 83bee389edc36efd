package com.ai.osmos.internal

import androidx.media3.exoplayer.ExoPlayer

/**
 * Provides session end reference (callbacks)
 */
internal class SessionEndReference(
    private val receiver: PlayerController
) : (ExoPlayer, String) -> Unit {
    override fun invoke(p1: ExoPlayer, p2: String) {
        // Lets finishPlayerSession be passed as a function value; both arguments are forwarded unchanged.
        receiver.finishPlayerSession(p1, p2)
    }
}
