/*
 * Holds the mutable state of one video ad: loaded and impression flags, the last known position as
 * a long, whether it was playing before a pause or before going to the background, and whether it
 * is muted. Equality compares all six fields, position included. The text form is labelled
 * "AdState".
 */
package com.ai.osmos.internal;

public final class VideoAdState {
    public boolean isVideoLoaded;
    public boolean hasTrackedImpression;
    /**
     * Included in equality, so two states that differ only in position are not equal.
     */
    public long lastKnownPosition;
    public boolean wasPlayingBeforePause;
    public boolean isMuted;
    public boolean wasPlayingBeforeBackground;

    public VideoAdState() {
        this.isVideoLoaded = false;
        this.hasTrackedImpression = false;
        this.lastKnownPosition = 0L;
        this.wasPlayingBeforePause = false;
        // Videos start muted
        this.isMuted = true;
        this.wasPlayingBeforeBackground = false;
    }

    @Override
    public final String toString() {
        return new StringBuilder("AdState(isVideoLoaded=").append(isVideoLoaded)
                .append(", hasTrackedImpression=").append(hasTrackedImpression)
                .append(", lastKnownPosition=").append(lastKnownPosition)
                .append(", wasPlayingBeforePause=").append(wasPlayingBeforePause)
                .append(", isMuted=").append(isMuted)
                .append(", wasPlayingBeforeBackground=").append(wasPlayingBeforeBackground).append(')').toString();
    }

    /**
     * Each field's value is added to the running total, which is multiplied by 31 before the next
     * field. The default state, with position 0 and muted, hashes to (0 + 1) * 31 + 0 = 31. With
     * position 5000 and defaults elsewhere, the steps give 155000, then 4805000, then (4805000 +
     * 1) * 31 = 148955031.
     */
    @Override
    public final int hashCode() {
        int result = isVideoLoaded ? 1 : 0;
        result = result * 31 + (hasTrackedImpression ? 1 : 0);
        // Long.hashCode folds the 64-bit position into an int by XOR-ing its high and low halves.
        // For positions below 2^32 this is the value itself.
        result = (Long.hashCode(lastKnownPosition) + result * 31) * 31;
        result = (result + (wasPlayingBeforePause ? 1 : 0)) * 31;
        result = (result + (isMuted ? 1 : 0)) * 31;
        return result + (wasPlayingBeforeBackground ? 1 : 0);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VideoAdState)) {
            return false;
        }
        VideoAdState other = (VideoAdState) o;
        if (isVideoLoaded != other.isVideoLoaded) {
            return false;
        }
        if (hasTrackedImpression != other.hasTrackedImpression) {
            return false;
        }
        if (lastKnownPosition != other.lastKnownPosition) {
            return false;
        }
        if (wasPlayingBeforePause != other.wasPlayingBeforePause) {
            return false;
        }
        if (isMuted != other.isMuted) {
            return false;
        }
        if (wasPlayingBeforeBackground != other.wasPlayingBeforeBackground) {
            return false;
        }
        return true;
    }
}
