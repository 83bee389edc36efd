/*
 * RecyclerView holder that keeps the FrameLayout it wraps reachable as frame.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

internal class CarouselImageViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
