package com.ai.osmos.internal

/**
 * The "elements" of an image, video or multi ad: the media, its size and type, the landing URL,
 * and the optional landing products, timings, OMID verification scripts and third-party trackers.
 */
data class AdDimensions internal constructor(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
    val destinationUrl: String?,
    val verificationScripts: ArrayList<VerificationScript>? = null,
    val landingProductList: ArrayList<LandingProductList> = ArrayList(),
    val videoProgressSec: Int? = null,
    val closeButtonSec: Int? = null,
    internal val thirdPartyImpressionTrackers: Array<TPElement> = emptyArray(),
    internal val thirdPartyClickTrackers: Array<TPElement> = emptyArray()
)
