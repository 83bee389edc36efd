/*
 * Pairs an ad's FrameLayout container with its TextView label.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout
import android.widget.TextView

internal data class AdContainerResult(
    val container: FrameLayout,
    val adLabel: TextView
)
