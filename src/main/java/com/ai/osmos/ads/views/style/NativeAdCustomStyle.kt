package com.ai.osmos.ads.views.style

import com.ai.osmos.models.enums.NativeAdLayoutType

/**
 * Styling of a native product card. Every field is optional: a null colour or size keeps the
 * card's default look, and [adType] chooses which product fields the card shows (MEDIUM, the
 * default, is laid out by both the vertical and the horizontal card; SMALL only by the vertical).
 *
 * Sizes are in sp for text and dp for [mediaHeight]; colours are ARGB ints.
 */
data class NativeAdCustomStyle(
    val adType: NativeAdLayoutType = NativeAdLayoutType.MEDIUM,
    val mediaHeight: Int? = null,
    val titleTextColor: Int? = null,
    val titleTextSize: Float? = null,
    val descriptionTextColor: Int? = null,
    val descriptionTextSize: Float? = null,
    val priceTextColor: Int? = null,
    val priceTextSize: Float? = null,
    val originalPriceTextColor: Int? = null,
    val deliveryTextColor: Int? = null,
    val ratingTextColor: Int? = null,
    val membershipTextColor: Int? = null,
    val ctaText: String? = null,
    val ctaTextColor: Int? = null,
    val ctaBackgroundColor: Int? = null
)
