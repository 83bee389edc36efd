/*
 * Holds one carousel ad's identifiers, tracking URLs, rank and elements, and serves them through
 * the AdConfig accessors with the type fixed to CAROUSEL. Equality and hashing compare all nine
 * constructor fields by value, so two ads built from the same data are equal and hash alike.
 */
package com.ai.osmos.internal

class CarouselAd(
    val clientId: Long,
    val au: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    val crt: String,
    val elements: CarouselAdElementsWrapper,
    val cliUbid: String?
) : AdConfig() {
    private val adType: AdType = AdType.CAROUSEL

    /**
     * The name is the crt value as given.
     */
    override fun getName(): String = crt

    /**
     * No extra parameters, so callers get null rather than an empty map.
     */
    override fun getParams(): MutableMap<String, Any?>? = null

    /**
     * The id is cliUbid, so it is null whenever that field is.
     */
    override fun getId(): String? = cliUbid

    override fun getType(): AdType = adType

    override fun toString(): String =
        "CarouselAd(clientId=$clientId, au=$au, rank=$rank, " +
                "clickTrackingUrl=$clickTrackingUrl, impressionTrackingUrl=$impressionTrackingUrl, " +
                "uclid=$uclid, crt=$crt, elements=$elements, adMetadata=null, cliUbid=$cliUbid)"

    /**
     * Each field is folded in as result * 31 + next, in the same order equals checks them, which
     * keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        var result = clientId.hashCode()
        result = result * 31 + au.hashCode()
        result = result * 31 + rank
        result = result * 31 + clickTrackingUrl.hashCode()
        result = result * 31 + impressionTrackingUrl.hashCode()
        result = result * 31 + uclid.hashCode()
        result = result * 31 + crt.hashCode()
        result = result * 31 + elements.hashCode()
        // ad metadata is always null and contributes 0
        result = result * 31
        // A null cliUbid hashes as 0, matching equals, which treats two null values as equal.
        return result * 31 + (cliUbid?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarouselAd) return false
        if (clientId != other.clientId) return false
        if (au != other.au) return false
        if (rank != other.rank) return false
        if (clickTrackingUrl != other.clickTrackingUrl) return false
        if (impressionTrackingUrl != other.impressionTrackingUrl) return false
        if (uclid != other.uclid) return false
        if (crt != other.crt) return false
        if (elements != other.elements) return false
        if (cliUbid != other.cliUbid) return false
        return true
    }
}
