package com.ai.osmos.models.enums

/**
 * Enumeration of display ad formats, the shape a display response is parsed into.
 */
enum class DisplayAdFormat {
    /** Banner ad: the first ad of the response */
    Banner,

    /** PDA ad: the first ad of the response */
    PDA,

    /** Carousel ad: the first ad of the response */
    Carousel,

    /** Multi-ad carousel: every ad of the response, as a list */
    MultiAdCarousel
}
