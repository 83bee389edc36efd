/*
 * Counts layout callbacks. Each call adds one to passCount, and the coordinates themselves are
 * ignored.
 */
package com.ai.osmos.internal

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.layout.LayoutCoordinates

internal class LayoutPassCounter(
    private val passCount: MutableIntState,
) : (LayoutCoordinates) -> Unit {

    override fun invoke(coordinates: LayoutCoordinates) {
        passCount.intValue++
    }
}
