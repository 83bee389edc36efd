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
) : AdContent() {
    /**
     * id comes from cliUbid, so it is empty by default and null only when built with null.
     */
    override val id: String? get() = cliUbid
    override val name: String get() = crt

    override val type: AdType
        get() = AdType.parseAdType(elements.type)

    override val params: Map<*, *>? get() = adMetadata

}
