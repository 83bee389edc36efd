/*
 * Provides a suspend action that registers VideoLoaderCompose's lifecycle observer with the
 * process lifecycle. The registered flag makes later calls skip the work once a registration
 * succeeds.
 */
package com.ai.osmos.internal

import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.ai.osmos.compose.loaders.VideoLoaderCompose
import kotlinx.coroutines.CoroutineScope

/**
 * Registers the video loader's lifecycle observer.
 */
internal class VideoLoaderRegisterAction(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        VideoLoaderCompose.register(context)
    }
}

/**
 * Adds the lifecycle observer to the process lifecycle once.
 */
internal fun VideoLoaderCompose.Companion.register(context: Context) {
    if (!registered) {
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
            // The flag is set only after addObserver returns, so a failed attempt leaves it false
            // and a later call retries.
            registered = true
        } catch (e: Exception) {
            val tag = "VideoLoaderCompose"
            val msg = ExceptionMessages.appendExceptionMessage(e, StringBuilder("Failed to register ProcessLifecycleOwner observer: "))
            // Failures are logged only after initialization and are otherwise dropped.
            if (InitFlags.isInitialized) {
                Log.d(tag, msg)
            }
        }
    }
}
