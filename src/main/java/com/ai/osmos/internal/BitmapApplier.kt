/*
 * Puts the bitmap given at construction onto the stored ImageView when applyBitmap is called.
 */
package com.ai.osmos.internal

import android.graphics.Bitmap
import android.widget.ImageView

internal class BitmapApplier(
    private val imageView: ImageView,
    private val bitmap: Bitmap
) {
    fun applyBitmap() {
        imageView.setImageBitmap(bitmap)
    }
}
