package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Settings of a native ad shown in the host's own content view. Every field is optional.
 */
data class NativeAdContentSettings(
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
