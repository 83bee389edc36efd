package com.ai.osmos.internal

import android.app.Activity

import com.ai.osmos.ads.views.PIPAdView

internal suspend fun PIPAdView.loadPipAd(
    activity: Activity?,
    pipAd: VideoAd?,
    adId: String,
    pipDelayMs: Int,
    closeDelayMs: Int
) {
    // With no activity nothing is shown. The view's coordinates, placement and listeners are
    // passed with the per-call delays.
    if (activity != null) {
        adController.showPipAd(
            activityContext = activity,
            pipAd = pipAd,
            adId = adId,
            pipDelayMs = pipDelayMs,
            closeDelayMs = closeDelayMs,
            coordinates = coordinates,
            placementId = placementId,
            placementTag = placementTag,
            adClickedListener = adClickedListener,
            onViewLoadListener = onViewLoadListener,
            onActionListener = onActionListener
        )
    }
}
