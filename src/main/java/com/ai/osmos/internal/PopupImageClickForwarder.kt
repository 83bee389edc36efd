package com.ai.osmos.internal

internal class PopupImageClickForwarder(
    private val clickListener: ((Map<String, Any?>) -> Unit)?,
    private val ad: ImageAd
) : (Map<*, *>?) -> Unit {
    /**
     * Ignores the result and forwards the ad's map instead.
     */
    override fun invoke(result: Map<*, *>?) {
        clickListener?.invoke(AdMappers.adItemToMap(ad))
    }
}
