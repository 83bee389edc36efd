package com.ai.osmos.internal

/**
 * Forwards the received map to the optional callback.
 */
internal class MapCallbackLambda2(
    private val callback: ((Map<*, *>) -> Unit)?
) : (Map<*, *>) -> Unit {
    override fun invoke(well: Map<*, *>) {
        // A null callback makes this a no-op.
        callback?.invoke(well)
    }
}
