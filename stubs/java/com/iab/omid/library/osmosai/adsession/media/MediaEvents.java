// Stand-in for the OM SDK (Open Measurement), which no registry serves: only what the project calls.
// Like the OM SDK it is made before the session starts, only for a session whose media events are owned natively.
package com.iab.omid.library.osmosai.adsession.media;

import com.iab.omid.library.osmosai.adsession.AdSession;
import com.iab.omid.library.osmosai.adsession.Owner;

/**
 * Rather than sending events to measurement scripts as the OM SDK does, each call appends a label,
 * with any volume, interaction or state, to the session's events list. AdSession.record refuses
 * the event unless the session is started and not finished.
 */
public final class MediaEvents {
    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) throw new IllegalArgumentException("AdSession is null");
        if (adSession.configuration.mediaEventsOwner != Owner.NATIVE) throw new IllegalStateException("Cannot create MediaEvents for JavaScript AdSession");
        if (adSession.started) throw new IllegalStateException("MediaEvents must be created before the AdSession starts");
        if (adSession.hasMediaEvents) throw new IllegalStateException("MediaEvents already exists for AdSession");
        adSession.hasMediaEvents = true;
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) throw new IllegalArgumentException("Invalid Media duration");
        checkVolume(mediaPlayerVolume);
        adSession.record("start");
    }

    public void firstQuartile() { adSession.record("firstQuartile"); }

    public void midpoint() { adSession.record("midpoint"); }

    public void thirdQuartile() { adSession.record("thirdQuartile"); }

    public void complete() { adSession.record("complete"); }

    public void pause() { adSession.record("pause"); }

    public void resume() { adSession.record("resume"); }

    public void skipped() { adSession.record("skipped"); }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        adSession.record("volumeChange:" + mediaPlayerVolume);
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) throw new IllegalArgumentException("InteractionType is null");
        adSession.record("adUserInteraction:" + interactionType);
    }

    public void playerStateChange(PlayerState playerState) {
        if (playerState == null) throw new IllegalArgumentException("PlayerState is null");
        adSession.record("playerStateChange:" + playerState);
    }

    private static void checkVolume(float volume) {
        if (volume < 0 || volume > 1) throw new IllegalArgumentException("Invalid Media volume");
    }
}
