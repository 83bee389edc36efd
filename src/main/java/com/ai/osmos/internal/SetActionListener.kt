package com.ai.osmos.internal

import android.util.Log

class SetActionListener(
    private val listener: ((String, String, String, String) -> Unit)?,
    private val state: BannerAdViewComposeImpl
) {
    /**
     * A null listener keeps the actionListener already set on state.
     */
    fun set() {
        listener?.let {
            Log.d("BannerAdViewCompose", "Setting Action Listener")
            state.actionListener = it
        }
    }
}
