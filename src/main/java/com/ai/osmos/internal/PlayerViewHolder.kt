package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

/**
 * The player view and OMID session both start null until a row sets them.
 */
class PlayerViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
    var playerView: PlayerView? = null

    internal var omidSession: AdSessionWrapper? = null

}
