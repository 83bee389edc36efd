/*
 * Copies a non-null ad click listener onto the banner compose state and logs it; null leaves the
 * current one unchanged.
 */
package com.ai.osmos.internal

import android.util.Log

class SetAdClickListener internal constructor(
    private val listener: ((Map<*, *>) -> Unit)?,
    private val state: BannerAdViewComposeImpl
) {
    fun set() {
        listener?.let {
            Log.d("BannerAdViewCompose", "Setting adClickListener")
            state.adClickListener = it
        }
    }
}
