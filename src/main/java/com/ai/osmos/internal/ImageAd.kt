/*
 * Holds an image ad's tracking URLs, rank and dimensions as an AdConfig. Its type is parsed from
 * elements.type, its id is cliUbid and its name is crt, and it supplies no params.
 */
package com.ai.osmos.internal

internal data class ImageAd(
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
): AdConfig()
{
    override fun getType(): AdType {
        return AdType.parseAdType(elements.type)
    }

    override fun getId(): String? {
        return cliUbid
    }

    override fun getName(): String {
        return crt
    }

    override fun getParams(): Map<String, Any>? {
        return null
    }
}
