package com.ai.osmos.internal

import android.view.View
import android.view.View.OnAttachStateChangeListener
import androidx.media3.ui.PlayerView

// Lifecycle cleanup for PlayerView
internal class PlayerViewDetachListener(
    private val owner: PlayerController,
    private val playerView: PlayerView
) : OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        // No action needed when view is attached
    }

    override fun onViewDetachedFromWindow(view: View) {
        // Auto-cleanup: If view is detached without manual cleanup, clean it up as fallback
        synchronized(owner.viewLock) {
            val player = owner.playerByView[playerView]
            if (player != null && owner.activePlayers.contains(player) && owner.playerByView.containsKey(playerView)) {
                owner.releasePlayer(playerView)
                owner.reportError(
                    "Auto-cleanup fallback executed - manual cleanup failed for PlayerView",
                    ErrorCode.UNKNOWN,
                    null
                )
            }
        }
    }
}
