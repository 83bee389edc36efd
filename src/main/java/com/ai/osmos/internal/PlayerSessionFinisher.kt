package com.ai.osmos.internal

import androidx.media3.exoplayer.ExoPlayer

/**
 * Ends a player's session on the controller.
 * Wraps finishPlayerSession as a function value so the lifecycle observer can call it.
 */
internal class PlayerSessionFinisher(
    private val receiver: PlayerController
) : (ExoPlayer, String) -> Unit {
    override fun invoke(player: ExoPlayer, cliUbid: String) {
        // Lets finishPlayerSession be passed as a function value; both arguments are forwarded unchanged.
        receiver.finishPlayerSession(player, cliUbid)
    }
}
