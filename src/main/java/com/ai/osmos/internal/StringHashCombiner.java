package com.ai.osmos.internal;

public abstract class StringHashCombiner {
    /**
     * For example, "a" with 0 and 31 gives (97 + 0) * 31 = 3007. A null string throws.
     */
    public static int combineStringHash(String value, int addend, int factor) {
        return (value.hashCode() + addend) * factor;
    }
}
