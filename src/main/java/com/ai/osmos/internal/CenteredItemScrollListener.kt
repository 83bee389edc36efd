package com.ai.osmos.internal

import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.renderer.loaders.CarouselAdLoader

class CenteredItemScrollListener(
    private val loader: CarouselAdLoader,
    private val carouselMode: Boolean
) : RecyclerView.OnScrollListener() {
    /**
     * Re-selects the centered item on every scroll step in either direction, always passing the
     * same carouselMode flag.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        loader.selectCenteredItem(carouselMode)
    }
}
