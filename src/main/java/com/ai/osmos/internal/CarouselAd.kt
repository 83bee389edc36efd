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
    /**
     * Fixed at CAROUSEL for every instance.
     */
    private val adType: AdType = AdType.CAROUSEL

    /**
     * Returns crt, the creative name that loaders match against image and video types.
     */
    override fun getName(): String = crt

    override fun getParams(): MutableMap<String, Any?>? = null

    /**
     * May be null when cliUbid is absent.
     */
    override fun getId(): String? = cliUbid

    override fun getType(): AdType = adType

    override fun toString(): String =
        "CarouselAd(clientId=$clientId, au=$au, rank=$rank, " +
                "clickTrackingUrl=$clickTrackingUrl, impressionTrackingUrl=$impressionTrackingUrl, " +
                "uclid=$uclid, crt=$crt, elements=$elements, adMetadata=null, cliUbid=$cliUbid)"

    /**
     * Fields fold in toString order: clientId, au, rank, both tracking URLs, uclid, crt, elements,
     * a zero metadata slot, then cliUbid. Each step is previous * 31 plus the field hash; Int
     * arithmetic wraps on overflow.
     */
    override fun hashCode(): Int {
        val i = clientId.hashCode()
        val i2 = i * 31
        val i3 = au.hashCode()
        var i4 = i2 + i3
        val i5 = i4 * 31
        val i6 = rank
        var i7 = i5 + i6
        val i8 = i7 * 31
        val i9 = clickTrackingUrl.hashCode()
        var i10 = i8 + i9
        val i11 = i10 * 31
        val i12 = impressionTrackingUrl.hashCode()
        var i13 = i11 + i12
        val i14 = i13 * 31
        val i15 = uclid.hashCode()
        var i16 = i14 + i15
        val i17 = i16 * 31
        val i18 = crt.hashCode()
        var i19 = i17 + i18
        val i20 = i19 * 31
        val i21 = elements.hashCode()
        var i22 = i20 + i21
        val i23 = i22 * 31
        // ad metadata is always null and contributes 0
        val i24 = 0
        var i25 = i23 + i24
        val i26 = i25 * 31
        val i27 = cliUbid?.hashCode() ?: 0
        var i28 = i26 + i27
        return i28
    }

    /**
     * No metadata check is needed since that slot is always null; every other field used by
     * hashCode is compared.
     */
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
