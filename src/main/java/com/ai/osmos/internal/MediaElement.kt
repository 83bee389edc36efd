package com.ai.osmos.internal

/**
 * Represents a media element.
 *
 * @property value The value of the media element.
 * @property height The height of the media element.
 * @property width The width of the media element.
 * @property type The type of the media element.
 */
data class MediaElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String
)
