/*
 * Groups the carousel cards with optional third-party impression trackers, click trackers and
 * verification scripts.
 */
package com.ai.osmos.internal

data class CarouselAdElementsWrapper internal constructor(
    val carouselCards: ArrayList<CarouselAdElement>,
    internal val thirdPartyImpressionTrackers: Array<TPElement>?,
    internal val thirdPartyClickTrackers: Array<TPElement>?,
    val verificationScripts: ArrayList<VerificationScript>?
)
