package com.ai.osmos.internal

import android.app.Activity

import com.ai.osmos.ads.views.PIPAdView

internal suspend fun PIPAdView.showPipAd(
    activity: Activity?,
    pipAd: VideoAd,
    cliUbid: String,
    width: Int,
    height: Int
) {
    // With no activity nothing is shown. The view's coordinates, label and listeners are passed
    // with the per-call size.
    if (activity != null) {
        adController.show(
            activity = activity,
            ad = pipAd,
            cliUbid = cliUbid,
            width = width,
            height = height,
            coordinates = coordinates,
            adLabel = placementId,
            adLabelGravity = zIndex,
            onAdClick = adClickedListener,
            onAdShown = onViewLoadListener,
            onRendered = onActionListener
        )
    }
}
