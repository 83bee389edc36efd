package com.ai.osmos.ads.renderer.loaders

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ai.osmos.internal.AdSessionWrapper
import com.ai.osmos.internal.AdSessionLifecycleHandler

/**
 * Lifecycle observer for several ad sessions: passes stop/destroy events to
 * [AdSessionLifecycleHandler] while any session is registered.
 */
internal class MultiAdLifecycleObserver(
    private val multiAdSessions: ArrayList<AdSessionWrapper>
) : DefaultLifecycleObserver {

    override fun onStop(owner: LifecycleOwner) {
        // The list given to the constructor is kept as is, so later changes to it affect this
        // event. An empty list skips the handler.
        if (multiAdSessions.isNotEmpty()) {
            AdSessionLifecycleHandler.handleSessionsLifecycleEvent(
                lifecycleEvent = "onStop",
                sessions = multiAdSessions,
                reason = "App stopped",
                owner = owner,
                observer = this,
                multiAdObserver = null
            )
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Same empty-list guard; the observer callback here is a no-op rather than null.
        if (multiAdSessions.isNotEmpty()) {
            AdSessionLifecycleHandler.handleSessionsLifecycleEvent(
                lifecycleEvent = "onDestroy",
                sessions = multiAdSessions,
                reason = "App destroyed",
                owner = owner,
                observer = this,
                multiAdObserver = MultiAdDestroyCallback(this)
            )
        }
    }

}
