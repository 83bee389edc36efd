package com.ai.osmos.internal

/**
 * Type of a parsed ad, taken from the "type" field of its elements (see [AdTypeParser]).
 */
enum class AdType {
    IMAGE,
    VIDEO,
    MULTI_AD,
    CAROUSEL,
    PDA_AD,
    NATIVE_AD,
    UNKNOWN;

    companion object {
        /**
         * Same as [AdTypeParser.parseAdType]: case-insensitive, and null or unknown gives [UNKNOWN].
         */
        fun parseAdType(adType: String?): AdType = AdTypeParser.parseAdType(adType)
    }
}
