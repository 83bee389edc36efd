/*
 * Copies a non-null action listener onto the banner compose state and logs it; null leaves the
 * current one unchanged.
 */
package com.ai.osmos.internal

import android.util.Log

class SetActionListener internal constructor(
    private val listener: ActionListener?,
    private val state: BannerAdViewComposeImpl
) {
    fun set() {
        listener?.let {
            Log.d("BannerAdViewCompose", "Setting Action Listener")
            state.actionListener = it
        }
    }
}
