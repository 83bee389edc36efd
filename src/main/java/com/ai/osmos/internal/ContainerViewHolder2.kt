package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * container and itemView are the same FrameLayout instance.
 */
internal class ContainerViewHolder2(val container: FrameLayout) : RecyclerView.ViewHolder(container)
