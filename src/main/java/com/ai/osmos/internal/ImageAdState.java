/*
 * Holds two mutable flags for an image ad, whether its image has loaded and whether an impression
 * was tracked, both starting false. Equality and hashing follow the current flag values, so both
 * change whenever a flag is set. Its text form is labelled "AdState" rather than with the class
 * name.
 */
package com.ai.osmos.internal;

public final class ImageAdState {
    public boolean isImageLoaded;
    public boolean hasTrackedImpression;

    public ImageAdState() {
        isImageLoaded = false;
        hasTrackedImpression = false;
    }

    @Override
    public final String toString() {
        return new StringBuilder("AdState(isImageLoaded=").append(isImageLoaded)
                .append(", hasTrackedImpression=").append(hasTrackedImpression)
                .append(')').toString();
    }

    /**
     * Two flags map to 0 to 32: loaded only gives 31, tracked only gives 1, and both give 32.
     */
    @Override
    public final int hashCode() {
        int result = isImageLoaded ? 1 : 0;
        return result * 31 + (hasTrackedImpression ? 1 : 0);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageAdState)) {
            return false;
        }
        ImageAdState other = (ImageAdState) o;
        if (isImageLoaded != other.isImageLoaded) {
            return false;
        }
        if (hasTrackedImpression != other.hasTrackedImpression) {
            return false;
        }
        return true;
    }
}
