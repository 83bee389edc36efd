package com.ai.osmos.models.enums

/**
 * Layout density of a native product card. LARGE shows the fewest fields (title and price),
 * MEDIUM adds the rating, and SMALL shows every field the card can lay out.
 */
enum class NativeAdLayoutType {
    /** Large media, title and price only */
    LARGE,

    /** Title, rating and price */
    MEDIUM,

    /** Every product field */
    SMALL
}
