package com.ai.osmos.internal

internal class PreDrawDetachListener(
    private val preDrawListenerRef: kotlin.jvm.internal.Ref.ObjectRef<ImpressionPreDrawListener?>,
    private val imageView: android.widget.ImageView
) : android.view.View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: android.view.View) {}
    /**
     * On the first detach, removes the pre-draw listener if one is set. It then unregisters
     * itself, so later detaches do nothing.
     */
    override fun onViewDetachedFromWindow(v: android.view.View) {
        preDrawListenerRef.element?.let { imageView.viewTreeObserver.removeOnPreDrawListener(it) }
        imageView.removeOnAttachStateChangeListener(this)
    }
}
