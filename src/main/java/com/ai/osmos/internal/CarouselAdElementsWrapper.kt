package com.ai.osmos.internal

/**
 * Tracker arrays and the script list may be null; the card list may not.
 */
data class CarouselAdElementsWrapper(
    val carouselCards: ArrayList<CarouselAdElement>,
    val thirdPartyImpressionTrackers: Array<TpElement>?,
    val thirdPartyClickTrackers: Array<TpElement>?,
    val verificationScripts: ArrayList<String?>?
)
