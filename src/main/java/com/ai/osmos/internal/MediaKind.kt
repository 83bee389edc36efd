package com.ai.osmos.internal

/**
 * The kind of media whose file extension [AdMediaValidator.isFormatSupported] checks.
 */
internal enum class MediaKind {
    IMAGE,
    VIDEO
}
