// Stand-in for the OM SDK (Open Measurement), which no registry serves: only what the project calls.
package com.iab.omid.library.osmosai.adsession.media;

public enum PlayerState {
    NORMAL, FULLSCREEN
}
