/*
 * Runs when a Compose effect is disposed and removes the pre-draw listener from the ImageView
 * currently held in the state. The removal is skipped if the listener is null, the state holds no
 * view, or the view's tree observer is null.
 */
package com.ai.osmos.internal;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;

public final class ImagePreDrawDisposable implements DisposableEffectResult {
    public final ImagePreDrawListener preDrawListener;
    public final MutableState<ImageView> state;

    public ImagePreDrawDisposable(
        ImagePreDrawListener preDrawListener,
        MutableState<ImageView> state
    ) {
        this.preDrawListener = preDrawListener;
        this.state = state;
    }

    @Override
    public void dispose() {
        if (this.preDrawListener != null) {
            // Reads the view at dispose time, so a view swapped into the state later is the one
            // cleaned up.
            ImageView imageView = this.state.getValue();
            if (imageView != null) {
                ViewTreeObserver observer = imageView.getViewTreeObserver();
                if (observer != null) {
                    observer.removeOnPreDrawListener(this.preDrawListener);
                }
            }
        }
    }
}
