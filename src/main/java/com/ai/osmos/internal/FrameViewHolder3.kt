package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * frame and itemView are the same FrameLayout instance.
 */
internal class FrameViewHolder3(
    val frame: FrameLayout
) : RecyclerView.ViewHolder(frame)
