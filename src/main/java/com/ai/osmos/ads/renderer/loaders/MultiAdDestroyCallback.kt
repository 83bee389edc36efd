/*
 * Invoking it returns at once; the observer argument is never stored.
 */
package com.ai.osmos.ads.renderer.loaders

internal class MultiAdDestroyCallback(observer: MultiAdLifecycleObserver) : () -> Unit {
    override fun invoke() {
    }
}
