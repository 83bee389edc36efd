/*
 * RecyclerView holder for a video frame. playerView stays null until it is assigned.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

internal class VideoViewHolder(val frame: FrameLayout) :
    RecyclerView.ViewHolder(frame) {
    var playerView: PlayerView? = null
}
