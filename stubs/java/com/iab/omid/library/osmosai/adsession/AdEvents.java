// Stand-in for the OM SDK (Open Measurement), which no registry serves: only what the project calls.
package com.iab.omid.library.osmosai.adsession;

import com.iab.omid.library.osmosai.adsession.media.VastProperties;

/**
 * Unlike the OM SDK, which passes events to measurement scripts, each call here only appends a
 * label to the session's events list.
 */
public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) throw new IllegalArgumentException("AdSession is null");
        if (adSession.hasAdEvents) throw new IllegalStateException("AdEvents already exists for AdSession");
        if (adSession.finished) throw new IllegalStateException("AdSession is finished");
        adSession.hasAdEvents = true;
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        adSession.record("impression");
    }

    public void loaded() {
        adSession.record("loaded");
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) throw new IllegalArgumentException("VastProperties is null");
        adSession.record("loaded:autoplay=" + vastProperties.isAutoPlay);
    }
}
