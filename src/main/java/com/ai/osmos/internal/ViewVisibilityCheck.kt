/*
 * Decides whether at least half of a view's area lies on the screen. It takes the view's on-screen
 * rectangle, clips it to the screen size given by the configuration and compares the visible area
 * with the view's total area. Any failure, or a missing view, counts as not visible.
 */
package com.ai.osmos.internal

import android.content.res.Configuration
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class ViewVisibilityCheck(
    private val sizeState: MutableState<Int>,
    private val viewState: MutableState<FrameLayout?>,
    private val density: Density,
    private val configuration: Configuration
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Read only so that changes to this state are tracked by the check
        sizeState.value
        // With no view attached yet, the check reports not visible.
        val view = viewState.value ?: return false
        
        return try {
            // Screen bounds come from the configuration in dp and are converted to pixels to match
            // getLocationOnScreen.
            val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx().toInt() }
            val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx().toInt() }
            
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val viewLeft = location[0]
            val viewTop = location[1]
            val viewRight = viewLeft + view.width
            val viewBottom = viewTop + view.height
            
            // Calculate visible area
            val visibleLeft = maxOf(viewLeft, 0)
            val visibleTop = maxOf(viewTop, 0)
            val visibleRight = minOf(viewRight, screenWidthPx)
            val visibleBottom = minOf(viewBottom, screenHeightPx)
            
            // Clamping at zero gives a view that is fully off screen an area of zero instead of a
            // negative one.
            val visibleWidth = maxOf(0, visibleRight - visibleLeft)
            val visibleHeight = maxOf(0, visibleBottom - visibleTop)
            val visibleArea = visibleWidth * visibleHeight
            
            val totalArea = view.width * view.height
            // A view with zero width or height counts as not visible.
            val visibilityPercentage = if (totalArea > 0) visibleArea.toFloat() / totalArea else 0f
            
            // For example, a 100 by 200 px view with its top at -150 on a 1000 px high screen
            // shows rows 0 to 50. That is 5000 of 20000 px, or 25%, so the check is false.
            visibilityPercentage >= 0.5f
        } catch (e: Exception) {
            false
        }
    }
}
