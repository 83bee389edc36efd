package com.ai.osmos.internal

/**
 * Array fields are compared by reference in the generated equals and hashCode, unlike the
 * ArrayList fields.
 */
data class PDAAdElement(
    val media: PDAMediaElement?,
    val width: String?,
    val height: String?,
    val destinationUrl: String?,
    val productList: ArrayList<Any>,
    val carouselCards: ArrayList<Any>,
    val thirdPartyImpressionTrackers: Array<TpElement>?,
    val thirdPartyClickTrackers: Array<TpElement>?
)
