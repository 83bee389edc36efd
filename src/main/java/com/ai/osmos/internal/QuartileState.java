/*
 * Holds seven independent mutable flags for one video's playback events: four quartile points, two
 * start flags and one completion flag, all false at first. Equality compares exactly these seven
 * flags. The text form also prints a fixed "cycleComplete=false" entry that is not a field, and
 * the hash keeps an extra factor of 31 in that position. Because the fields are public and
 * mutable, hash and equality change as flags are set.
 */
package com.ai.osmos.internal;

public final class QuartileState {
    /**
     * The first four flags track the quartile points: first quartile, midpoint, third quartile and
     * complete.
     */
    public boolean firstQuartileFired;
    public boolean midpointFired;
    public boolean thirdQuartileFired;
    public boolean completeFired;
    // Start tracking
    public boolean playerStartFired;
    public boolean playerStartFiredOnce;
    // Completion tracking
    public boolean hasCompletedOnce;

    public QuartileState() {
        firstQuartileFired = false;
        midpointFired = false;
        thirdQuartileFired = false;
        completeFired = false;
        playerStartFired = false;
        playerStartFiredOnce = false;
        hasCompletedOnce = false;
    }

    /**
     * The cycleComplete entry is literal text and always reads false.
     */
    @Override
    public final String toString() {
        return new StringBuilder("QuartileState(firstQuartileFired=").append(firstQuartileFired)
                .append(", midpointFired=").append(midpointFired)
                .append(", thirdQuartileFired=").append(thirdQuartileFired)
                .append(", completeFired=").append(completeFired)
                .append(", cycleComplete=false, playerStartFired=").append(playerStartFired)
                .append(", playerStartFiredOnce=").append(playerStartFiredOnce)
                .append(", hasCompletedOnce=").append(hasCompletedOnce).append(')').toString();
    }

    /**
     * Each flag adds 0 or 1 and is then scaled by the later multipliers. For example,
     * playerStartFired alone gives 31 * 31 = 961, completeFired alone gives 961 * 31 * 31 =
     * 923521, and all false gives 0.
     */
    @Override
    public final int hashCode() {
        int result = firstQuartileFired ? 1 : 0;
        result = result * 31 + (midpointFired ? 1 : 0);
        result = result * 31 + (thirdQuartileFired ? 1 : 0);
        result = result * 31 + (completeFired ? 1 : 0);
        // cycleComplete is always false and contributes nothing besides its extra factor of 31
        result = result * 961 + (playerStartFired ? 1 : 0);
        result = result * 31 + (playerStartFiredOnce ? 1 : 0);
        return result * 31 + (hasCompletedOnce ? 1 : 0);
    }

    /**
     * Compares the seven flags one by one and returns false at the first difference.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QuartileState)) {
            return false;
        }
        QuartileState other = (QuartileState) o;
        if (firstQuartileFired != other.firstQuartileFired) {
            return false;
        }
        if (midpointFired != other.midpointFired) {
            return false;
        }
        if (thirdQuartileFired != other.thirdQuartileFired) {
            return false;
        }
        if (completeFired != other.completeFired) {
            return false;
        }
        if (playerStartFired != other.playerStartFired) {
            return false;
        }
        if (playerStartFiredOnce != other.playerStartFiredOnce) {
            return false;
        }
        if (hasCompletedOnce != other.hasCompletedOnce) {
            return false;
        }
        return true;
    }
}
