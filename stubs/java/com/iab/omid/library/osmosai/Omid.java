// Stand-in for the OM SDK (Open Measurement), which no registry serves: only what the project calls.
package com.iab.omid.library.osmosai;

import android.content.Context;

public final class Omid {
    private static boolean active;

    private Omid() {}

    public static boolean isActive() {
        return active;
    }

    public static void activate(Context context) {
        if (context == null) throw new IllegalArgumentException("Application Context cannot be null");
        active = true;
    }
}
