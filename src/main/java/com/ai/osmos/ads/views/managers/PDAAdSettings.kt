package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Settings of a PDA view. width is the container width and height the banner height, both in dp;
 * a null height falls back to the scaled screen height. headerView is an optional tag view shown
 * in the top corner. attrs is passed straight into the view constructor.
 */
data class PDAAdSettings(
    val width: Int,
    val height: Int? = null,
    val pdaAdCustomStyle: PDAAdCustomStyle = PDAAdCustomStyle(),
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val headerView: View? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
