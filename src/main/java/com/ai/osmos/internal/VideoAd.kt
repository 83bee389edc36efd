/*
 * Holds one video ad's fields and exposes them as an AdConfig. The id is cliUbid, which defaults
 * to an empty string and may be null. The name is crt, the type is parsed from elements.type, and
 * the params are adMetadata.
 */
package com.ai.osmos.internal

data class VideoAd(
    val clientId: Long,
    val au: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    val crt: String,
    val elements: AdDimensions,
    val adMetadata: Map<*, *>? = null,
    val cliUbid: String? = "",
) : AdConfig() {
    override fun getId(): String? = cliUbid
    override fun getName(): String = crt

    override fun getType(): AdType =
        AdType.parseAdType(elements.type)

    override fun getParams(): Map<*, *>? = adMetadata

}
