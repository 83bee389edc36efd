/*
 * Serves as a Compose DisposableEffect body: it attaches a pre-draw listener, built from the key
 * and loaded flag, to the image view currently held in imageState.
 */
package com.ai.osmos.internal

import android.widget.ImageView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class ImageLoadPreDrawEffect(
    private val imageState: MutableState<ImageView?>,
    private val key: String,
    private val loadedState: MutableState<Boolean>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val imageView = imageState.value
        // When imageState holds null, no listener is built or attached.
        val preDrawListener = imageView?.let {
            ImagePreDrawListener(it, key, loadedState)
        }

        imageView?.let { iv ->
            preDrawListener?.let {
                iv.viewTreeObserver.addOnPreDrawListener(it)
            }
        }

        // In that case the disposable receives a null listener.
        return ImagePreDrawDisposable(preDrawListener, imageState)
    }
}
