/*
 * Releases everything held by VideoLoaderCompose when the app is backgrounded or the observed
 * owner is destroyed. ON_DESTROY calls releaseAll at once. ON_STOP posts a check to the main
 * thread that runs 5000 ms later. A single shared instance is exposed through the companion.
 */
package com.ai.osmos.compose.loaders

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ai.osmos.internal.releaseAll

internal class VideoLoaderLifecycleObserver: LifecycleEventObserver {

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        when(event) {
            Lifecycle.Event.ON_STOP -> {
                // Every ON_STOP schedules its own delayed check. A quick return to the foreground
                // does not cancel it; it only makes the check find the app started.
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        releaseIfBackgrounded()
                    }, 5000)
            }

            Lifecycle.Event.ON_DESTROY -> {
                VideoLoaderCompose.releaseAll()
            }

            else -> {}
        }
    }

    companion object {
        val instance = VideoLoaderLifecycleObserver()

        private fun releaseIfBackgrounded() {
            // Uses the process-wide lifecycle, so players are released only if no part of the app
            // is at least STARTED when the delay ends.
            if (ProcessLifecycleOwner.get().lifecycle
                    .currentState.isAtLeast(Lifecycle.State.STARTED)) {
                return
            } else {
                VideoLoaderCompose.releaseAll()
            }
        }
    }
}
