// Stand-in for the OM SDK (Open Measurement), which no registry serves: only what the project calls.
// It keeps what it is told (started, finished, the ad view, obstructions and the events sent through
// AdEvents and MediaEvents) where a test can read it; SESSIONS lists every session created in this process.
package com.iab.omid.library.osmosai.adsession;

import android.view.View;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AdSession {
    public static final List<AdSession> SESSIONS = Collections.synchronizedList(new ArrayList<>());

    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<View> friendlyObstructions = new ArrayList<>();
    public View adView;
    public boolean started;
    public boolean finished;
    public boolean hasMediaEvents;
    public boolean hasAdEvents;

    AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.osmosai.Omid.isActive()) throw new IllegalStateException("Method called before OM SDK activation");
        if (configuration == null || context == null) throw new IllegalArgumentException("Configuration and context are required");
        AdSession session = new AdSession(configuration, context) {};
        SESSIONS.add(session);
        return session;
    }

    public void start() {
        if (finished || started) return;
        started = true;
        events.add("start");
    }

    public void finish() {
        if (finished) return;
        finished = true;
        events.add("finish");
    }

    public void registerAdView(View adView) {
        if (finished) return;
        this.adView = adView;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (finished) return;
        if (view == null || purpose == null) throw new IllegalArgumentException("Friendly obstruction view and purpose are required");
        if (!friendlyObstructions.contains(view)) friendlyObstructions.add(view);
    }

    public void removeAllFriendlyObstructions() {
        if (finished) return;
        friendlyObstructions.clear();
    }

    /** Records one event; the OM SDK refuses events on a session that is not running. */
    public void record(String event) {
        if (finished) throw new IllegalStateException("AdSession is finished");
        if (!started) throw new IllegalStateException("AdSession is not started");
        events.add(event);
    }
}
