package com.ai.osmos.internal

internal class PdaAdClickForwarder(
    private val onAdClick: (Map<String, Any?>, Any?, Any?) -> Unit,
    private val pdaAd: PdaAd
) : (Map<*, *>) -> Unit {

    /**
     * Ignores viewItem; always passes the mapped pdaAd, null, and its destination URL.
     */
    override fun invoke(viewItem: Map<*, *>) {
        onAdClick.invoke(
            AdMappers.productListAdToMap(pdaAd),
            null,
            pdaAd.elements.destinationUrl
        )
    }

}
