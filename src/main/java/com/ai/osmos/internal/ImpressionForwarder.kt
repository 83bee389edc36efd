/*
 * Reports an impression for one fixed PDA ad: the ad as a map, no error, and its cliUbid, ignoring
 * the incoming map.
 */
package com.ai.osmos.internal

internal class ImpressionForwarder(
    private val onAdImpression: Function3<Map<String, Any?>, ApiErrorException?, String?, Unit>,
    private val ad: PdaAd
) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(map: Map<String, Any?>) {
        onAdImpression.invoke(AdMappers.productListAdToMap(ad), null, ad.cliUbid)
    }
}
