/*
 * Reports whether a held ImageView is at least half on screen by clipping its on-screen rectangle
 * to the given screen size. A missing view, zero area or any exception counts as not visible.
 */
package com.ai.osmos.internal

import android.widget.ImageView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AdVisibilityChecker(
    private val recomposeTrigger: MutableIntState,
    private val viewRef: MutableState<ImageView?>,
    private val screenWidth: Int,
    private val screenHeight: Int
) : () -> Boolean {

    override fun invoke(): Boolean {
        recomposeTrigger.intValue // read so the check depends on this state
        val view = viewRef.value ?: return false
        return try {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val right = left + view.width
            val bottom = top + view.height

            // Example: a 100x100 view at left 0 and top -60 on a 1000-high screen keeps rows 0 to
            // 40. That is 4000 of 10000 pixels, a ratio of 0.4, so it is not visible.
            val visibleLeft = maxOf(left, 0)
            val visibleTop = maxOf(top, 0)
            val visibleRight = minOf(right, screenWidth)
            val visibleBottom = minOf(bottom, screenHeight)

            // A view wholly off screen gives a negative span here, which is held at 0.
            val visibleWidth = maxOf(0, visibleRight - visibleLeft)
            val visibleHeight = maxOf(0, visibleBottom - visibleTop)
            val visibleArea = visibleWidth * visibleHeight
            val totalArea = view.width * view.height
            val visibilityRatio = if (totalArea > 0) visibleArea.toFloat() / totalArea else 0f
            // visible when at least half of the view is on screen
            visibilityRatio >= 0.5f
        } catch (_: Exception) {
            false
        }
    }
}
