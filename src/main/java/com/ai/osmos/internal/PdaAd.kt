/*
 * Holds one PDA ad's parsed fields and exposes them through AdConfig, with cliUbid as the id, crt
 * as the name and no params.
 */
package com.ai.osmos.internal

/**
 * PDA ad data.
 */
data class PdaAd(
    val clientId: Long,
    val au: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    val elements: PDAAdElement,
    val crt: String,
    val adMetadata: Map<String, Any>? = null,
    val cliUbid: String? = null
) : AdConfig() {
    /**
     * This returns null when cliUbid is left at its default.
     */
    override fun getId() = cliUbid
    override fun getName() = crt
    override fun getParams() = null
    override fun getType() = AdType.PDA_AD

    /**
     * The text starts with PDAAd rather than the class name and lists all ten fields.
     */
    override fun toString() =
        "PDAAd(clientId=$clientId, au=$au, rank=$rank, clickTrackingUrl=$clickTrackingUrl, " +
            "impressionTrackingUrl=$impressionTrackingUrl, uclid=$uclid, elements=$elements, crt=$crt, " +
            "adMetadata=$adMetadata, cliUbid=$cliUbid)"
}
