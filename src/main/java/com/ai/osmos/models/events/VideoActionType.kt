package com.ai.osmos.models.events

/**
 * Enum representing different types of video actions
 */
enum class VideoActionType(val actionType: String) {
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    PLAY("play"),
    FULLSCREEN("fullscreen"),
    MINIMIZE("minimize"),
    VIDEO_PROGRESS("video_progress"),
    CLOSE("close"),
    SKIP("skip");

    companion object {
        /**
         * Get VideoActionType from string value.
         *
         * @param value String value of the action type
         * @return VideoActionType enum or null if not found
         */
        fun fromString(value: String): VideoActionType? {
            // Matches the lowercase value, not the constant name, ignoring case. "Video_Progress"
            // returns VIDEO_PROGRESS, but "videoprogress" returns null.
            return values().find { it.actionType.equals(value, ignoreCase = true) }
        }
    }
}
