/*
 * Holds one RecyclerView item whose root view is a FrameLayout, kept reachable as container.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

internal class NativeAdItemHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)
