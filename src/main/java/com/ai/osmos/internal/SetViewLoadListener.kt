/*
 * Copies a non-null view load listener onto the banner compose state and logs it; null leaves the
 * current one unchanged.
 */
package com.ai.osmos.internal

import android.util.Log

class SetViewLoadListener internal constructor(
    private val listener: ((Map<*, *>, String) -> Unit)?,
    private val state: BannerAdViewComposeImpl
) {
    fun set() {
        listener?.let {
            Log.d("BannerAdViewCompose", "Setting viewLoadListener")
            state.viewLoadListener = it
        }
    }
}
