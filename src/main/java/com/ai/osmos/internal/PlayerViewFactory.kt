/*
 * Supplies the container for a Compose-hosted player: it returns the FrameLayout already held in
 * state, or builds one that fills its parent and holds playerView.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import androidx.media3.ui.PlayerView

internal class PlayerViewFactory(
    private val context: Context,
    private val state: MutableState<FrameLayout?>,
    private val playerView: PlayerView
) : (Context) -> FrameLayout {

    override fun invoke(ctx: Context): FrameLayout {
        // A new layout uses the constructor's context rather than ctx, and it is not stored back
        // into state here.
        return state.value ?: FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(playerView)
        }
    }
}
