/*
 * RecyclerView row holding an ad FrameLayout and that row's optional OMID session, initially null.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

internal class MultiAdImageViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
    var omidSession: AdSessionWrapper? = null
}
