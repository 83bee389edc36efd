package com.ai.osmos.ads.renderer.loaders

class NoOpMultiAdObserverLambda(observer: MultiAdLifecycleObserver) : () -> Unit {
    override fun invoke() {
    }
}
