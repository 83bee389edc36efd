/*
 * RecyclerView holder with a FrameLayout root and a PlayerView slot that stays null until one is
 * assigned.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

internal class PdaCarouselVideoHolder(
    val frame: FrameLayout
) : RecyclerView.ViewHolder(frame) {
    var playerView: PlayerView? = null
}
