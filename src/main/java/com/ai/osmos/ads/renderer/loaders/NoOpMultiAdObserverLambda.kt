package com.ai.osmos.ads.renderer.loaders

internal class NoOpMultiAdObserverLambda(observer: MultiAdLifecycleObserver) : () -> Unit {
    override fun invoke() {
    }
}
