/*
 * Holds an ImageView and a Drawable and, when setDrawable is called, puts that drawable into the
 * view.
 */
package com.ai.osmos.internal

import android.graphics.drawable.Drawable
import android.widget.ImageView

internal class ImageDrawableSetter(
    private val imageView: ImageView,
    private val drawable: Drawable
) {
    suspend fun setDrawable() {
        imageView.setImageDrawable(drawable)
    }
}
