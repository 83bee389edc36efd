/*
 * Keeps a carousel's dot indicators in step with scrolling. After each scroll event it takes the
 * first fully visible item as selected, stores it on the owning NativeAdAdapter and recolors the
 * dots.
 */
package com.ai.osmos.internal

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class CarouselIndicatorScrollListener(
        private val owner: NativeAdAdapter
    ) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val pos = lm.findFirstCompletelyVisibleItemPosition()
            // When no item is fully visible, as during a partial swipe, the previous dot stays
            // highlighted.
            if (pos == RecyclerView.NO_POSITION) return
            if (pos != owner.selectedIndex) {
                owner.selectedIndex = pos
                val count = owner.dotIndicatorContainer.childCount
                for (idx in 0 until count) {
                    val dot = owner.dotIndicatorContainer.getChildAt(idx) as? TextView
                    dot?.setTextColor(if (idx == owner.selectedIndex) Color.WHITE else Color.GRAY)
                }
            }
        }
    }
