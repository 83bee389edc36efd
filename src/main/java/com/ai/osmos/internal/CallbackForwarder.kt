package com.ai.osmos.internal

class CallbackForwarder(
    private val callback: ((Map<*, *>?) -> Unit)?,
    private val source: ImageAd
) : (Map<*, *>?) -> Unit {
    /**
     * Ignores the result and forwards the source ad's map instead.
     */
    override fun invoke(result: Map<*, *>?) {
        callback?.invoke(AdMappers.imageAdToMap(source))
    }
}
