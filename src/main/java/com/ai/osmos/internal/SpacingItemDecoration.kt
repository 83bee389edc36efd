package com.ai.osmos.internal

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView item decoration that applies horizontal spacing between items in a
 * strip, with no padding on the leftmost or rightmost edge.
 */
internal class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Inner edges get half the spacing each, so neighbours add up to the full gap: 16 gives 8
        // + 8. Odd values lose one pixel: 15 gives 7 + 7.
        outRect.left = if (position == 0) 0 else spacing / 2
        outRect.right = if (position == state.itemCount - 1) 0 else spacing / 2
    }
}
