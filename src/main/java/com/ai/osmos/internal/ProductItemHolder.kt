/*
 * Wraps one product item's FrameLayout as a RecyclerView view holder.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

internal class ProductItemHolder(
        val container: FrameLayout
    ) : RecyclerView.ViewHolder(container)
