package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Settings of an interstitial popup. width and height are in dp; with only one of them the other
 * follows the ad's aspect ratio, and with neither the ad's own size is used. alignment is the
 * popup gravity (Gravity.CENTER or Gravity.BOTTOM) and applies unless coordinates (pixels, both
 * nonzero) place the popup. attrs is passed straight into the view constructor.
 */
data class InterstitialAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val alignment: Int? = null,
    val coordinates: Coordinates? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
