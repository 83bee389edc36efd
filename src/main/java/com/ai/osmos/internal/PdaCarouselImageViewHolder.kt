/*
 * RecyclerView holder whose root view is a FrameLayout, kept reachable as frame.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

internal class PdaCarouselImageViewHolder(
    val frame: FrameLayout
) : RecyclerView.ViewHolder(frame)
