package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Settings of a native carousel. width is required (dp); a null height falls back to 80% of the
 * screen height. cardStyle lays each product card out vertically or horizontally. ctaView and
 * overlayView are the host's own views, as in [NativeAdSettings].
 */
data class NativeAdCarouselSettings(
    val width: Int,
    val height: Int? = null,
    val cardStyle: NativeAdStyle = NativeAdStyle.VERTICAL,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val customStyle: NativeAdCustomStyle? = null,
    val ctaView: View? = null,
    val overlayView: View? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
