/*
 * Serves as the body of a Compose DisposableEffect for a video ad. Each invocation builds a
 * VideoAdLifecycleObserver from the values it was constructed with and adds it to the owner's
 * lifecycle. It returns a LifecycleObserverDisposable that receives the same owner and observer,
 * to be used when the effect is disposed.
 */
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

class VideoAdEffect(
    private val owner: LifecycleOwner,
    private val playerView: PlayerView,
    private val key: String,
    private val isViewVisible: State<Boolean>,
    private val loadState: VideoAdState,
    private val videoAd: VideoAd,
    private val cliUbid: String,
    private val loader: VideoLoaderCompose,
    private val onAdImpression: ((Map<String, Any?>, String) -> Unit)?,
    private val hasTrackedImpression: MutableState<Boolean>
): (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * A new observer is made on every run of the effect, so each run registers its own observer
     * and pairs it with its own disposable.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val observer = VideoAdLifecycleObserver(
            playerView, key, isViewVisible, loadState, videoAd,
            cliUbid, loader, onAdImpression, hasTrackedImpression
        )
        owner.lifecycle.addObserver(observer)
        return LifecycleObserverDisposable(owner, observer)
    }
}
