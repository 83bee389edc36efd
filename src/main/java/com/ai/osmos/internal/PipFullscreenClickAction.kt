/*
 * Forwards a click to the PiP view's fullscreen callback, doing nothing if it is unset.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.InAppPIPView

internal class PipFullscreenClickAction(private val pipView: InAppPIPView) : () -> Unit {
    override fun invoke() {
        pipView.onFullscreenClick?.invoke()
    }
}
