package com.ai.osmos.models.enums

/**
 * Enumeration of native ad formats.
 */
enum class NativeAdFormat {
    /** Standard native ad format */
    NativeAd,

    /** Native carousel ad format */
    NativeCarouselAd
}
