/*
 * Visibility check for views that compares the on-screen part of a view's area with its full area.
 */
package com.ai.osmos.internal

import android.graphics.Rect
import android.view.View

/**
 * Returns true when at least half of the view's area is visible on screen.
 */
internal fun View.isViewVisibleOnScreen(): Boolean {
    if (!isShown) return false

    val location = IntArray(2)
    getLocationOnScreen(location)

    val rect = Rect()
    getWindowVisibleDisplayFrame(rect)

    val screenWidth = resources.displayMetrics.widthPixels

    // Width is clipped to 0..screen width and height to the window's visible frame; a 200 px wide
    // view at x = -50 keeps 150 px.
    val visibleWidth = Math.max(0, Math.min(location[0] + width, screenWidth) - Math.max(location[0], 0))
    val visibleHeight = Math.max(0, Math.min(location[1] + height, rect.bottom) - Math.max(location[1], rect.top))
    val visibleArea = visibleWidth * visibleHeight
    val totalArea = width * height

    // A view with zero width or height never counts as visible, which also avoids dividing by
    // zero.
    return totalArea > 0 && (visibleArea.toFloat() / totalArea) >= 0.5f
}
