package com.ai.osmos.internal;

/**
 * Has no fields or methods; any use rests on the type alone.
 */
public final class ReservedMarker {}
