package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Settings of a vertical or horizontal native product card. width is required (dp); a null height
 * falls back to 80% of the screen height. ctaView replaces the card's call to action and
 * overlayView is drawn over the card's top-end corner; both are the host's own views.
 */
data class NativeAdSettings(
    val width: Int,
    val height: Int? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val customStyle: NativeAdCustomStyle? = null,
    val ctaView: View? = null,
    val overlayView: View? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
