/*
 * Looks up the "mute" and "unmute" drawable resource ids by name in the app's package and caches
 * each in a static field on PlayerController. Lookup runs only while that cache is null. The
 * resolver argument is never read.
 */
package com.ai.osmos.internal;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint({"DiscouragedApi"})
public final class MuteIconResolver {
    public static final int getMuteIconResId(MuteIconResolver resolver, Context context) {
        // getIdentifier returns 0 when no drawable has that name. The 0 is then cached, so the
        // lookup is not tried again.
        if (PlayerController.cachedMuteIconRes == null) {
            PlayerController.cachedMuteIconRes =
                context.getResources().getIdentifier("mute", "drawable", context.getPackageName());
        }

        Integer resId = PlayerController.cachedMuteIconRes;
        return resId != null ? resId.intValue() : 0;
    }

    public static final int getUnmuteIconResId(MuteIconResolver resolver, Context context) {
        if (PlayerController.cachedUnmuteIconRes == null) {
            PlayerController.cachedUnmuteIconRes =
                context.getResources().getIdentifier("unmute", "drawable", context.getPackageName());
        }

        Integer resId = PlayerController.cachedUnmuteIconRes;
        return resId != null ? resId.intValue() : 0;
    }
}
