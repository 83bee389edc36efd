package com.ai.osmos.internal

internal class CallbackForwarder(
    private val callback: ((Map<String, Any?>) -> Unit)?,
    private val source: ImageAd
) : (Map<*, *>?) -> Unit {
    /**
     * Ignores the result and forwards the source ad's map instead.
     */
    override fun invoke(result: Map<*, *>?) {
        callback?.invoke(AdMappers.adItemToMap(source))
    }
}
