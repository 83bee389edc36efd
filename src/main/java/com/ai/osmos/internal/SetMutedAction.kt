package com.ai.osmos.internal

/**
 * Action to set the muted flag in VideoAdState
 */
internal class SetMutedAction(
    private val muted: Boolean
) : (VideoAdState) -> Unit {
    /**
     * The flag written is isMuted, so passing true sets the state to muted.
     */
    override fun invoke(state: VideoAdState) {
        state.isMuted = muted
    }
}
