package com.ai.osmos.internal

/**
 * Forwards the received map to the optional callback.
 */
internal class OptionalMapCallbackForwarder(
    private val callback: ((Map<*, *>) -> Unit)?
) : (Map<*, *>) -> Unit {
    override fun invoke(map: Map<*, *>) {
        // A null callback makes this a no-op.
        callback?.invoke(map)
    }
}
