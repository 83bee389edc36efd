package com.ai.osmos.internal

import androidx.media3.exoplayer.ExoPlayer

/**
 * Wraps finishPlayerSession as a function value so the lifecycle observer can call it.
 */
internal class SessionEndReference2(private val receiver: PlayerController) : (ExoPlayer, String) -> Unit {
    override fun invoke(arg1: ExoPlayer, arg2: String) {
        receiver.finishPlayerSession(arg1, arg2)
    }
}
