/*
 * Watches pre-draw passes until the ImageView has a drawable. It then marks the image as loaded in
 * the Compose state and in ImageAdStateStore under the key, asks for a new layout, and removes
 * itself.
 */
package com.ai.osmos.internal;

import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.ImageView;

import androidx.compose.runtime.MutableState;

public final class ImagePreDrawListener implements OnPreDrawListener {
    public final ImageView imageView;
    public final String key;
    public final MutableState<Boolean> loadedState;

    public ImagePreDrawListener(
        ImageView imageView,
        String key,
        MutableState<Boolean> loadedState
    ) {
        this.imageView = imageView;
        this.key = key;
        this.loadedState = loadedState;
    }

    @Override
    public boolean onPreDraw() {
        // The state check stops a second pass from repeating the work before the removal takes
        // effect.
        if (this.imageView.getDrawable() != null && !this.loadedState.getValue()) {
            this.loadedState.setValue(Boolean.TRUE);
            ImageAdStateStore.INSTANCE.updateEntry(this.key, Boolean.TRUE, null);
            this.imageView.requestLayout();
            this.imageView.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        // Always returns true, so the current frame is drawn whether or not the image has loaded.
        return true;
    }
}
