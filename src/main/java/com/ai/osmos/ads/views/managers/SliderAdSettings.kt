package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Settings of a slider shown over the activity. width and height are in dp; with only a width the
 * height follows the ad's aspect ratio, and with neither the ad's own size is fitted to the
 * screen. coordinates (pixels) place the slider and are clamped to the screen. attrs is passed
 * straight into the view constructor.
 */
data class SliderAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val coordinates: Coordinates? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
