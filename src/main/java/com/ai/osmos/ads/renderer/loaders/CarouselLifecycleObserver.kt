package com.ai.osmos.ads.renderer.loaders

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ai.osmos.internal.AdSessionWrapper
import com.ai.osmos.internal.AdSessionLifecycleHandler

/**
 * Lifecycle observer for a carousel ad session: passes stop/destroy events to
 * [AdSessionLifecycleHandler] and drops the session afterwards.
 */
internal class CarouselLifecycleObserver(
    private var session: AdSessionWrapper?
) : DefaultLifecycleObserver {
    override fun onStop(owner: LifecycleOwner) {
        // Once onStopCallback has set session to null, later events skip the handler, so onDestroy
        // reaches it only if the session survived onStop.
        session?.let { s ->
            AdSessionLifecycleHandler.handleLifecycleEvent(
                lifecycleEvent = "onStop",
                omidSessionWrapper = s,
                reason = "App stopped",
                errorCallback = null,
                owner = owner,
                observer = this,
                onStopCallback = { session = null },
                onDestroyCallback = null
            )
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Passes an empty, non-null cleanup, where onStop passes null.
        session?.let { s ->
            AdSessionLifecycleHandler.handleLifecycleEvent(
                lifecycleEvent = "onDestroy",
                omidSessionWrapper = s,
                reason = "App destroyed",
                errorCallback = null,
                owner = owner,
                observer = this,
                onStopCallback = { session = null },
                onDestroyCallback = { }
            )
        }
    }
}
