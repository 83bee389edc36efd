package com.ai.osmos.ads.renderer.loaders

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ai.osmos.internal.AdSessionWrapper
import com.ai.osmos.internal.AdSessionLifecycleHandler
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Lifecycle observer for an image ad session: passes stop/destroy events, together with
 * the error callback, to [AdSessionLifecycleHandler].
 */
internal class ImageLifecycleObserver(
    internal var session: AdSessionWrapper?,
    internal var errorCallback: ErrorCallback?
) : DefaultLifecycleObserver {
    override fun onStop(owner: LifecycleOwner) {
        // A null session makes this a no-op. onStopCallback also nulls the error callback, so once
        // it has run, no later event reaches the handler or reports errors.
        session?.let { s ->
            AdSessionLifecycleHandler.handleLifecycleEvent(
                lifecycleEvent = "onStop",
                omidSessionWrapper = s,
                reason = "App stopped",
                errorCallback = errorCallback,
                owner = owner,
                observer = this,
                onStopCallback = {
                    session = null
                    errorCallback = null
                },
                onDestroyCallback = null
            )
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Unlike onStop, cleanup is an empty non-null lambda. Both fields are read now, so this
        // runs only if no earlier onStopCallback ran.
        session?.let { s ->
            AdSessionLifecycleHandler.handleLifecycleEvent(
                lifecycleEvent = "onDestroy",
                omidSessionWrapper = s,
                reason = "App destroyed",
                errorCallback = errorCallback,
                owner = owner,
                observer = this,
                onStopCallback = {
                    session = null
                    errorCallback = null
                },
                onDestroyCallback = {
                }
            )
        }
    }
}
