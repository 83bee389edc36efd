package com.ai.osmos.internal

import android.app.Activity

import com.ai.osmos.ads.views.PIPAdView

/**
 * A null activity still attaches a placeholder, using the view's context.
 */
internal suspend fun PIPAdView.addPipNonVideoCrtPlaceholder(pipActivity: Activity?) {
    if (pipActivity != null) {
        addHiddenPlaceholder(pipActivity) // Placeholder in the current Activity
    } else {
        addHiddenPlaceholder(context)   // fallback if activity not available yet
    }
}
