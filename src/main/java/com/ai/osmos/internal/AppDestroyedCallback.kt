/*
 * Function value ending the presenter's OMID session on app destroy unless already finished.
 */
package com.ai.osmos.internal

/**
 * Cleanup lambda on app destroy
 */
internal class AppDestroyedCallback(
    private val controller: PipAdPresenter
) : () -> Unit {
    override fun invoke() {
        if (!controller.sessionFinished) controller.endOmidSession("App destroyed")
    }
}
