package com.ai.osmos.compose.loaders

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import androidx.media3.ui.PlayerView
import com.ai.osmos.internal.LifecycleObserverDisposable
import com.ai.osmos.internal.VideoAd
import com.ai.osmos.internal.VideoAdState

/**
 * Used as a DisposableEffect body. Each run builds one lifecycle observer for this ad.
 */
class VideoAdEffect(
    private val owner: LifecycleOwner,
    private val view: PlayerView,
    private val key: String,
    private val playingState: State<Boolean>,
    private val updateAction: VideoAdState,
    private val session: VideoAd,
    private val adId: String,
    private val loader: VideoLoaderCompose,
    private val callback: ((Map<String, Any?>, String) -> Unit)?,
    private val isLoaded: MutableState<Boolean>
): (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val observer = VideoAdLifecycleObserver(
            view, key, playingState, updateAction, session,
            adId, loader, callback, isLoaded
        )
        // A newly added observer is brought up to the owner's current state. If the owner is
        // already resumed, ON_RESUME arrives right away and triggers updatePlayback.
        owner.lifecycle.addObserver(observer)
        return LifecycleObserverDisposable(owner, observer)
    }
}
