/*
 * Clears both was-playing flags on the given VideoAdState, setting each to false.
 */
package com.ai.osmos.internal

internal object ClearFlagsAction : (VideoAdState) -> Unit {
    override fun invoke(state: VideoAdState) {
        state.wasPlayingBeforePause = false
        state.wasPlayingBeforeBackground = false
    }
}
