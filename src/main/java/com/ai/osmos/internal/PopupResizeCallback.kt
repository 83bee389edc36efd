package com.ai.osmos.internal

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class PopupResizeCallback(
    private val width: Int,
    private val maxHeight: Int,
    private val topPadding: Int,
    private val bottomPadding: Int,
    private val targetViewRef: Ref.ObjectRef<View>,
    private val imageView: ImageView,
    private val contentLayout: LinearLayout,
    private val dialog: Dialog
) : (Int, Int) -> Unit {

    /**
     * The parameters are the source size; width is the target width. A zero or negative source
     * width is ignored, which avoids dividing by zero.
     */
    override operator fun invoke(imageWidth: Int, imageHeight: Int) {
        if (imageWidth > 0) {
            val aspectRatio = imageHeight.toFloat() / imageWidth.toFloat()
            val calculatedHeight = (width * aspectRatio).toInt()
            // For example, with width 600 and a 400x300 source, the height is 450, capped at
            // maxHeight 400; paddings of 20 and 30 give a total of 450.
            val constrainedHeight = calculatedHeight.coerceAtMost(maxHeight)
            val totalHeight = constrainedHeight + topPadding + bottomPadding

            targetViewRef.element.layoutParams.height = constrainedHeight
            targetViewRef.element.requestLayout()

            if (targetViewRef.element !== imageView) {
                imageView.layoutParams.height = constrainedHeight
                imageView.requestLayout()
            }

            contentLayout.layoutParams.height = totalHeight
            contentLayout.requestLayout()

            dialog.window?.setLayout(width, totalHeight)
        }
    }
}
