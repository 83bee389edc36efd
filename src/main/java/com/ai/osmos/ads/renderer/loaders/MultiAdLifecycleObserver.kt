package com.ai.osmos.ads.renderer.loaders

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ai.osmos.internal.AdSession
import com.ai.osmos.internal.AdSessionLifecycleHandler

/**
 * Lifecycle observer for several ad sessions: passes stop/destroy events to
 * [AdSessionLifecycleHandler] while any session is registered.
 */
internal class MultiAdLifecycleObserver(
    private val multiAdSessions: ArrayList<AdSession>
) : DefaultLifecycleObserver {

    override fun onStop(owner: LifecycleOwner) {
        // The list given to the constructor is kept as is, so later changes to it affect this
        // event. An empty list skips the handler.
        if (multiAdSessions.isNotEmpty()) {
            AdSessionLifecycleHandler.handleSessionsLifecycleEvent(
                event = "onStop",
                sessions = multiAdSessions,
                message = "App stopped",
                owner = owner,
                observer = this,
                cleanup = null
            )
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Same empty-list guard; cleanup here is an empty lambda rather than null.
        if (multiAdSessions.isNotEmpty()) {
            AdSessionLifecycleHandler.handleSessionsLifecycleEvent(
                event = "onDestroy",
                sessions = multiAdSessions,
                message = "App destroyed",
                owner = owner,
                observer = this,
                cleanup = {
                }
            )
        }
    }

}
