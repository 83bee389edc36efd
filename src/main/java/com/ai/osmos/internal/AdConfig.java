/*
 * Abstract base exposing getters for an id, an AdType, a name and a raw Map.
 */
package com.ai.osmos.internal;

import java.util.Map;

public abstract class AdConfig {
    public abstract String getId();

    public abstract AdType getType();

    public abstract String getName();

    public abstract Map getParams();
}
