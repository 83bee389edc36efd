package com.ai.osmos.internal

internal class ImpressionForwarder(
    private val `$onAdImpression`: Function3<Map<String, Any?>, AdErrorDetails?, String?, Unit>,
    private val `$ad`: NativeAdData
) : Function1<Map<String, Any?>, Unit> {
    /**
     * Ignores the incoming map and reports the captured ad with no error details and its cliUbid.
     */
    override fun invoke(map: Map<String, Any?>) {
        `$onAdImpression`.invoke(AdMappers.productListAdToMap(`$ad`), null, `$ad`.details.cliUbid)
    }
}
