package com.ai.osmos.models.enums

/**
 * Orientation of a native product card: media above the text, or media beside it.
 */
enum class NativeAdStyle {
    /** Media on top, text below */
    VERTICAL,

    /** Media on the left, text on the right */
    HORIZONTAL
}
