/*
 * Attaches the image loader's observer to the process lifecycle once, using a flag on
 * ImageLoaderCompose to skip later calls.
 */
package com.ai.osmos.internal

import android.content.Context
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import com.ai.osmos.compose.loaders.ImageLoaderCompose

internal suspend fun registerLifecycleObserver(context: Context) {
    if (!ImageLoaderCompose.resumed) {
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(ImageLoaderCompose.lifecycleObserver)
            // The flag is set only after addObserver succeeds, so a failed attempt is tried again
            // on the next call.
            ImageLoaderCompose.resumed = true
        } catch (e: Exception) {
            val tag = "ImageLoaderCompose"
            val message = "Failed to register ProcessLifecycleOwner observer: ${e.message}"
            // A failure is logged only after InitFlags.isInitialized is set; before that it is
            // dropped.
            if (InitFlags.isInitialized) {
                Log.d(tag, message)
            }
        }
    }
}
