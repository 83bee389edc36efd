package com.ai.osmos.ads.views.style

import android.view.View
import com.ai.osmos.ads.views.PDAProductStyle
import com.ai.osmos.models.enums.NativeAdLayoutType

/**
 * Style of a PDA ad: its banner size and how its product list and product cards are laid out.
 * Sizes are in dp. A productScrollDirection of 0 lists the products horizontally, any other
 * value (or null) vertically. An unset nativeAdWidth or nativeAdHeight falls back to 200.
 */
data class PDAAdCustomStyle(
    val pdaProductStyle: PDAProductStyle? = null,
    val nativeAdLayoutType: NativeAdLayoutType = NativeAdLayoutType.SMALL,
    val nativeAdWidth: Int? = null,
    val nativeAdHeight: Int? = null,
    val nativeStyle: NativeAdCustomStyle? = null,
    val ctaButton: View? = null,
    val productScrollDirection: Int? = null,
    val bannerWidth: Int? = null,
    val bannerHeight: Int? = null
)
