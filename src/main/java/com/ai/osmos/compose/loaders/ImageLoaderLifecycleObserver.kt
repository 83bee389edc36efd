/*
 * Clears ImageLoaderCompose's shared caches when the app leaves the foreground or the observed
 * owner is destroyed. ON_DESTROY clears them at once. ON_STOP only schedules a check that runs
 * 5000 ms later on the main thread. Through the companion, one shared instance is exposed, and
 * ImageLoaderCompose uses it as its lifecycleObserver.
 */
package com.ai.osmos.compose.loaders

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

internal class ImageLoaderLifecycleObserver: LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        when(event) {
            Lifecycle.Event.ON_STOP -> {
                // Each ON_STOP posts its own delayed check and none is cancelled, so every check
                // reads the process state again when it runs.
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        releaseIfBackgrounded()
                    }, 5000)
            }
            Lifecycle.Event.ON_DESTROY -> {
                ImageLoaderCompose.clearCaches()
            }
            else -> {}
        }
    }

    companion object {
        val instance = ImageLoaderLifecycleObserver()

        private fun releaseIfBackgrounded() {
            // This reads the whole process's lifecycle, not the source owner's. If the app came
            // back within the 5 s, the state is STARTED or RESUMED and the caches are kept.
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                return
            } else {
                ImageLoaderCompose.clearCaches()
            }
        }
    }
}
