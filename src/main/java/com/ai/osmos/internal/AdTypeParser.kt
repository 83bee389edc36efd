package com.ai.osmos.internal

object AdTypeParser {
    /**
     * Safely parses a raw ad type string into an [AdType] enum.
     *
     * This method performs a case-insensitive comparison against known ad type keys defined in the [AdType] enum.
     * The method is side-effect free, never throws, and handles `null` input gracefully by returning [AdType.UNKNOWN].
     *
     * ---
     *
     *  @param [adType] A nullable string representing the ad type from backend data or user input such as `"video"`, `"IMAGE"`, etc.
     * If `null`, or unrecognized, [AdType.UNKNOWN] is returned.
     *
     * ---
     *
     * ✅ Usage Example: ---
     * ```kotlin
     * val type = AdTypeParser.parseAdType("video") // AdType.VIDEO
     * ```
     * ```kotlin
     * val fallback = AdTypeParser.parseAdType(null) // AdType.UNKNOWN
     * ```
     *
     * ---
     *
     * ✅ When to Use: ---
     * - Use this when you receive a raw `adType` string from the backend and need to convert it to a strongly typed [AdType].
     *
     * ---
     *
     * ✅ Thread Safety: ---
     * - This method is thread-safe, pure, and does not rely on any shared or mutable state.
     *
     * ---
     *
     * ✅ Return Type: ---
     * - Returns the matching [AdType] enum value or [AdType.UNKNOWN] if unrecognized.
     */
    fun parseAdType(adType:String?): AdType {
        // Kotlin's uppercase() ignores the device locale, so "pda_ad" matches in any locale.
        // Underscores must match exactly: "multi-ad" and the empty string both give UNKNOWN.
        return when (adType?.uppercase()) {
            "IMAGE" -> AdType.IMAGE
            "VIDEO" -> AdType.VIDEO
            "MULTI_AD" -> AdType.MULTI_AD
            "CAROUSEL" -> AdType.CAROUSEL
            "PDA_AD" ->AdType.PDA_AD
            "NATIVE_AD" ->  AdType.NATIVE_AD
            else -> AdType.UNKNOWN
        }
    }
}
