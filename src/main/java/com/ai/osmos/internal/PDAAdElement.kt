/*
 * Holds one parsed PDA ad: optional media, string size and destination, products, carousel cards,
 * and optional third-party tracker arrays.
 */
package com.ai.osmos.internal

data class PDAAdElement internal constructor(
    val media: PDAMediaElement?,
    val width: String?,
    val height: String?,
    val destinationUrl: String?,
    internal val productList: ArrayList<ProductItem>,
    val carouselCards: ArrayList<CarouselAdElement>,
    internal val thirdPartyImpressionTrackers: Array<TPElement>?,
    internal val thirdPartyClickTrackers: Array<TPElement>?
)
