package com.ai.osmos.internal

import com.ai.osmos.ads.views.Coordinates

data class ViewportResult(
    val finalWidth: Int,
    val finalHeight: Int,
    val coordinates: Coordinates?,
    val isClamped: Boolean
) {
    /**
     * The text shows the name LayoutResult, not ViewportResult, so logs keep printing that name.
     */
    override fun toString(): String =
        "LayoutResult(finalWidth=$finalWidth, finalHeight=$finalHeight, coordinates=$coordinates, isClamped=$isClamped)"
}
