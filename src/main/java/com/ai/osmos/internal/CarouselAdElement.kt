/*
 * Pairs one carousel card's media with its destination URL.
 */
package com.ai.osmos.internal

data class CarouselAdElement(
    val media: MediaElement,
    val destinationUrl: String
)
