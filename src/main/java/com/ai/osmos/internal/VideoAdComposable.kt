package com.ai.osmos.internal

import android.content.Context
import androidx.compose.runtime.Composable
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Entry point that passes every argument to BannerAdViewCompose unchanged, so a null callback or
 * size reaches it as null.
 */
@Composable
internal fun VideoAdComposable(
    context: Context,
    params: Map<String, Any?>,
    width: Int?,
    height: Int?,
    adLabelText: String?,
    adLabelAlignment: Int?,
    errorCallback: ErrorCallback?,
    onClick: AdActionListener?,
    onLoad: ViewLoadListener?,
    onAction: ActionListener?,
    viewConfig: AdsConfig
) {
    BannerAdViewCompose(
        context = context,
        adData = params,
        width = width,
        height = height,
        labelText = adLabelText,
        labelGravity = adLabelAlignment,
        errorCallback = errorCallback,
        onClick = onClick,
        onLoad = onLoad,
        onAction = onAction,
        config = viewConfig
    )
}
