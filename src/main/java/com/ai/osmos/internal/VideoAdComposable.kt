package com.ai.osmos.internal

import android.content.Context
import androidx.compose.runtime.Composable
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Public entry point that passes every argument to BannerAdViewCompose unchanged, so a null
 * callback, size or config reaches it as null.
 */
@Composable
fun VideoAdComposable(
    context: Context,
    params: Map<String, Any?>,
    width: Int?,
    height: Int?,
    placement: String?,
    pageIndex: Int?,
    errorCallback: ErrorCallback?,
    onClick: ((Map<String, Any?>) -> Unit)?,
    onLoad: ((Map<String, Any?>, String) -> Unit)?,
    onAction: ((Map<String, Any?>, VideoActionType, Float, Int?) -> Unit)?,
    viewConfig: AdViewConfig?
) {
    BannerAdViewCompose(
        context = context,
        params = params,
        width = width,
        height = height,
        placement = placement,
        pageIndex = pageIndex,
        errorCallback = errorCallback,
        onClick = onClick,
        onLoad = onLoad,
        onAction = onAction,
        viewConfig = viewConfig
    )
}
