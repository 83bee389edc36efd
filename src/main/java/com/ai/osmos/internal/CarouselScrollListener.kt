/*
 * On every scroll event, asks PlayerViewHelper to re-check which carousel item is centred, passing
 * the factory's video renderer and the layout; the scroll deltas are ignored.
 */
package com.ai.osmos.internal

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

internal class CarouselScrollListener(
    private val recyclerView: RecyclerView,
    private val viewFactory: PdaAdViewFactory,
    private val layout: LinearLayout
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        PlayerViewHelper.updateCenteredItem(recyclerView, viewFactory.videoRenderer, layout)
    }
}
