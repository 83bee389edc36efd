/*
 * Invokes the PIP view's onCloseClick if it is set; nothing else happens.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.InAppPIPView

internal class PipCloseClickAction(private val pipView: InAppPIPView) : () -> Unit {
    override fun invoke() {
        pipView.onCloseClick?.invoke()
    }
}
