package com.ai.osmos.internal

/**
 * The kind of media whose file extension [AdMediaValidator.isFormatSupported] checks.
 */
internal enum class MediaType2 {
    IMAGE,
    VIDEO
}
