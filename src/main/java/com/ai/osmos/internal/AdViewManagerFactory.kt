package com.ai.osmos.internal

/**
 * Creates an AdViewManager from the scope, tracker and config of the source.
 */
internal class AdViewManagerFactory(private val source: NativeAdComponents): () -> AdViewManager {
    /**
     * Each call builds a new AdViewManager from the source's values read at call time.
     */
    override fun invoke(): AdViewManager {
        return AdViewManager(
            coroutineScope = source.coroutineScope,
            adTracker = source.adTracker,
            config = source.config
        )
    }
}
