/*
 * Disposes a Compose effect by removing the observer from the owner's Lifecycle, so the observer
 * gets no events afterward.
 */
package com.ai.osmos.internal;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleObserverDisposable implements DisposableEffectResult {
    public final LifecycleOwner owner;
    public final LifecycleEventObserver observer;

    public LifecycleObserverDisposable(
        LifecycleOwner owner,
        LifecycleEventObserver observer
    ) {
        this.owner = owner;
        this.observer = observer;
    }

    @Override
    public void dispose() {
        this.owner.getLifecycle().removeObserver(this.observer);
    }
}
