package com.ai.osmos.internal

/**
 * Creates AdData from the scope, tracker and config of the source.
 */
internal class ContextDataFactoryLambda(private val source: AdSource): () -> AdData {
    /**
     * Each call builds a new AdData from the source's values read at call time.
     */
    override fun invoke(): AdData {
        return AdData(
            coroutineScope = source.coroutineScope,
            adTracker = source.adTracker,
            config = source.config
        )
    }
}
