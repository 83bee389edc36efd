package com.ai.osmos.internal;

public abstract class CompanionHolder {
    /**
     * Holds one shared parser, created once when this class initializes.
     */
    public static final AdResponseParser Companion = new AdResponseParser();
}
