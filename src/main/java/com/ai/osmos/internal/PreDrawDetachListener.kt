/*
 * Cleans up when the image view leaves the window. It removes the pre-draw listener held in the
 * ref, if one is set, then unregisters itself so the cleanup runs once.
 */
package com.ai.osmos.internal

import android.view.View
import android.widget.ImageView

internal class PreDrawDetachListener(
    private val preDrawListenerRef: kotlin.jvm.internal.Ref.ObjectRef<ImpressionPreDrawListener?>,
    private val imageView: ImageView
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) {
        // The ref is read at detach time, so a listener stored after construction is still
        // removed.
        preDrawListenerRef.element?.let { imageView.viewTreeObserver.removeOnPreDrawListener(it) }
        imageView.removeOnAttachStateChangeListener(this)
    }
}
