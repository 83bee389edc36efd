/*
 * Counts layout passes: each call adds one to the shared Compose state and ignores the
 * coordinates.
 */
package com.ai.osmos.internal

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

internal class LayoutCounter(
    private val counter: MutableState<Int>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        counter.value = counter.value + 1
    }
}
