/*
 * Adds value to the running hash, then multiplies: (2 + 3) * 31 = 155.
 */
package com.ai.osmos.internal;

public abstract class HashCombiner {
    public static int combineHash(int value, int hash, int multiplier) {
        return (Integer.hashCode(value) + hash) * multiplier;
    }
}
