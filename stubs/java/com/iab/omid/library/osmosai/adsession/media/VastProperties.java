// Stand-in for the OM SDK (Open Measurement), which no registry serves: only what the project calls.
package com.iab.omid.library.osmosai.adsession.media;

public final class VastProperties {
    public final boolean isAutoPlay;
    public final Position position;

    private VastProperties(boolean isAutoPlay, Position position) {
        this.isAutoPlay = isAutoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(isAutoPlay, position);
    }
}
