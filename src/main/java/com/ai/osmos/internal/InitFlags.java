/*
 * Holds a static flag; volatile makes writes visible to every thread.
 */
package com.ai.osmos.internal;

public abstract class InitFlags {
    public static volatile boolean isInitialized;
}
