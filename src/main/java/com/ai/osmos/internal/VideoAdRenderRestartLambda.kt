package com.ai.osmos.internal

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ai.osmos.compose.loaders.VideoLoaderCompose
import com.ai.osmos.models.events.VideoActionType

// Restarts the loader's render call with the captured arguments on recomposition.
private class VideoAdRenderRestartLambda(
    private val loader: VideoLoaderCompose,
    private val context: Context,
    private val videoAd: VideoAd,
    private val cliUbid: String,
    private val modifier: Modifier,
    private val onAdClicked: ((Map<String, Any?>) -> Unit)?,
    private val onAdImpression: ((Map<String, Any?>, String) -> Unit)?,
    private val onAction: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?,
    private val changed: Int
) {

    @Composable
    operator fun invoke() {
        // The Compose compiler passes the composer and the changed flags of the restarted call;
        // the captured changed flags are not used.
        loader.renderVideoAd(
            context,
            videoAd,
            cliUbid,
            modifier,
            onAdClicked,
            onAdImpression,
            onAction
        )
    }

}
