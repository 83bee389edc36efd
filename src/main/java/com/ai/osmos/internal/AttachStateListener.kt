package com.ai.osmos.internal

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * Backup listener to clean up if view is removed before visibility check completes.
 */
internal class AttachStateListener(
    private val listenerRef: Ref.ObjectRef<CarouselImpressionListener?>,
    private val layout: FrameLayout
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {}

    override fun onViewDetachedFromWindow(v: View) {
        // The ref may still be empty if the pre-draw listener was never assigned.
        listenerRef.element?.let {
            layout.viewTreeObserver.removeOnPreDrawListener(it)
        }
        // Removing itself makes cleanup run on the first detach only.
        layout.removeOnAttachStateChangeListener(this)
    }
}
