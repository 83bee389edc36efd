/*
 * Exposes one shared instance and a volatile, thread-visible PlayerController slot.
 */
package com.ai.osmos.internal;

public final class PlayerCacheHolder {
    public static final PlayerCacheHolder instance = new PlayerCacheHolder();
    public static volatile PlayerController cachedPlayerController;
}
