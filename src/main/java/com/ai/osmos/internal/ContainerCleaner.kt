/*
 * Empties a container and drops its click listener; returning true makes removeAll drop every
 * cleaned container.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout

object ContainerCleaner : (FrameLayout) -> Boolean {
    override fun invoke(container: FrameLayout): Boolean {
        container.apply {
            removeAllViews()
            setOnClickListener(null)
        }
        return true
    }
}
