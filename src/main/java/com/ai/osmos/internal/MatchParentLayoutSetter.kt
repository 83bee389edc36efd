package com.ai.osmos.internal

import android.view.ViewGroup
import android.widget.ImageView

/**
 * Sets layout params to MATCH_PARENT in both directions.
 */
internal object MatchParentLayoutSetter : (ImageView) -> Unit {
    /**
     * Replaces any parent-specific params, so margins and gravity are lost.
     */
    override fun invoke(imageView: ImageView) {
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}
