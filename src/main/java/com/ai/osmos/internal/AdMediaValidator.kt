/*
 * Decides whether an ad's media URL can be shown by taking the file extension from the URL and
 * checking it against fixed lists of image and video formats. isImageValid and isVideoValid check
 * only configs of their own ad type and return true for any other config, so callers can pass any
 * AdConfig. The video check adds runtime class lookups, so a video passes only when the Media3
 * classes it needs are present. Both validators send the extension through isFormatSupported.
 */
package com.ai.osmos.internal

internal object AdMediaValidator {
    fun isImageValid(adConfig: AdConfig): Boolean {
        if (adConfig is ImageAd) {
            val imageUrl = adConfig.elements.value
            val extension =
                imageUrl.trim().lowercase()
                    .substringAfterLast('.', "")
                    .substringBefore('?')

            return isFormatSupported(extension,  MediaKind.IMAGE)
        }
        return true
    }

    fun isVideoValid(adConfig: AdConfig): Boolean {
        if (adConfig is VideoAd) {
            // Check if ExoPlayer module is available
            try {
                // Class.forName throws ClassNotFoundException when the player UI class is absent,
                // so without that module every video ad is invalid before its URL is read.
                Class.forName("androidx.media3.ui.PlayerView")
            } catch (e: ClassNotFoundException) {
                ApiErrorException(
                    ErrorCode.EXOPLAYER_UI_MISSING,
                    "ExoPlayer UI module is missing. Please include 'media3-ui' dependency in your app."
                )
                return false
            }

            val videoUrl = adConfig.elements.value
            val extension =
                videoUrl.trim().lowercase()
                    .substringAfterLast('.', "")
                    .substringBefore('?')

            if (!isFormatSupported(extension, MediaKind.VIDEO)) {
                ApiErrorException(ErrorCode.UNSUPPORTED_VIDEO_FORMAT, "Unsupported video format")
                return false
            }

            // Additional check for HLS and DASH formats
            if (extension !in listOf("mp4", "webm", "mov", "m4v", "mkv", "wmv")) {
                if (extension == "m3u8") {
                    try {
                        Class.forName("androidx.media3.exoplayer.hls.HlsMediaSource")
                    } catch (e: ClassNotFoundException) {
                        ApiErrorException(
                            ErrorCode.HLS_SUPPORT_MISSING,
                            "HLS support is missing. Please include 'media3-exoplayer-hls' dependency in your app."
                        )
                        return false
                    }
                } else if (extension == "mpd") {
                    try {
                        Class.forName("androidx.media3.exoplayer.dash.DashMediaSource")
                    } catch (e: ClassNotFoundException) {
                        ApiErrorException(
                            ErrorCode.DASH_SUPPORT_MISSING,
                            "DASH support is missing. Please include 'media3-exoplayer-dash' dependency in your app."
                        )
                        return false
                    }
                } else {
                    ApiErrorException(ErrorCode.UNSUPPORTED_VIDEO_FORMAT, "Unsupported video format")
                    return false
                }
            }
        }
        return true
    }

    fun isFormatSupported(extension: String, type: MediaKind): Boolean {
        val supportedImageFormats = listOf("png", "jpg", "jpeg", "gif")
        val supportedVideoFormats = listOf("mp4", "webm", "mov", "m4v", "mkv", "wmv", "mpd", "m3u8")

        val isValid = when (type) {
            MediaKind.IMAGE -> extension in supportedImageFormats
            MediaKind.VIDEO -> extension in supportedVideoFormats
        }

        if (!isValid) {
            ApiErrorException(
                if (type == MediaKind.VIDEO) ErrorCode.UNSUPPORTED_VIDEO_FORMAT else ErrorCode.UNSUPPORTED_IMAGE_FORMAT,
                if (type == MediaKind.VIDEO) ErrorCode.UNSUPPORTED_VIDEO_FORMAT.message else ErrorCode.UNSUPPORTED_IMAGE_FORMAT.message
            )
        }

        return isValid
    }
}
