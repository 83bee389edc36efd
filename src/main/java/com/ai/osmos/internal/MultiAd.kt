/*
 * Holds one ad of a placement that returned several ads. It always reports type MULTI_AD, and it
 * uses cliUbid as its id, crt as its name and adMetadata as its params.
 */
package com.ai.osmos.internal

internal data class MultiAd(
    val clientId: Long,
    val au: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    val crt: String,
    val elements: AdDimensions,
    val adMetadata: Map<String, Any>? = null,
    val cliUbid: String?
) : AdConfig() {
    private val adType: AdType = AdType.MULTI_AD
    override fun getType(): AdType = adType
    override fun getId(): String? = cliUbid
    override fun getName(): String? = crt
    override fun getParams(): Map<String, Any>? = adMetadata
}
