package com.ai.osmos.internal

internal class EventCallback(
    private val callback: ((Map<String, Any>) -> Unit)?,
    private val session: ImageAd
) : (Map<String, Any>) -> Unit {
    /**
     * The incoming event map is not forwarded; the callback always receives the mapped session.
     */
    override fun invoke(event: Map<String, Any>) {
        @Suppress("UNCHECKED_CAST")
        callback?.invoke(AdMappers.adItemToMap(session) as Map<String, Any>)
    }
}
