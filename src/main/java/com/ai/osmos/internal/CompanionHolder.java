package com.ai.osmos.internal;

public abstract class CompanionHolder {
    /**
     * Holds the one shared parser object.
     */
    public static final AdResponseParser Companion = AdResponseParser.INSTANCE;
}
