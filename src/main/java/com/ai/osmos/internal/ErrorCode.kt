/*
 * Lists twelve error kinds, each with a fixed string code and default text. value is a read-only
 * alias for code, so both return the same string.
 */
package com.ai.osmos.internal

/**
 * The kinds of failure the SDK reports. [code] is what reaches ErrorCallback.onError and
 * ApiErrorException.errorCode; [message] is the default human-readable text.
 */
enum class ErrorCode(val code: String, val message: String) {
    ALREADY_INITIALIZED("ALREADY_INITIALIZED", "The global OsmosSDK instance is already initialized"),
    NOT_INITIALIZED("NOT_INITIALIZED", "The global OsmosSDK instance is not initialized"),
    MISSING_CLIENT_ID("MISSING_CLIENT_ID", "A client id is required"),
    /**
     * The three codes above equal their constant names. From here on each code starts with ERROR_,
     * and PARSING_ERROR and CONFIGURATION_ERROR have codes that differ from their names, so match
     * on code rather than name.
     */
    UNKNOWN("ERROR_UNKNOWN", "Unknown error"),
    PARSING_ERROR("ERROR_PARSING_AD_DATA", "The ad data could not be parsed"),
    NETWORK_FAILURE("ERROR_NETWORK_FAILURE", "The network request failed"),
    CONFIGURATION_ERROR("ERROR_INVALID_CONFIGURATION", "The configuration is invalid"),
    UNSUPPORTED_IMAGE_FORMAT("ERROR_UNSUPPORTED_IMAGE_FORMAT", "The image format is not supported"),
    UNSUPPORTED_VIDEO_FORMAT("ERROR_UNSUPPORTED_VIDEO_FORMAT", "The video format is not supported"),
    EXOPLAYER_UI_MISSING("ERROR_EXOPLAYER_UI_MISSING", "The ExoPlayer UI library is missing"),
    HLS_SUPPORT_MISSING("ERROR_HLS_SUPPORT_MISSING", "HLS playback support is missing"),
    DASH_SUPPORT_MISSING("ERROR_DASH_SUPPORT_MISSING", "DASH playback support is missing");

    /** The same as [code]. */
    val value: String get() = code
}
