/*
 * Spaces horizontal list items so that outer edges get the full spacing and inner edges get half
 * of it.
 */
package com.ai.osmos.internal

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EdgeSpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = if (position == 0) spacing else spacing / 2
        // Neighbouring halves add up to the gap, so 16 gives 8+8, while an odd 5 truncates to 2+2.
        outRect.right = if (position == state.itemCount - 1) spacing else spacing / 2
    }
}
