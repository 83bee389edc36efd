package com.ai.osmos.internal

import android.content.Context
import androidx.compose.runtime.Composable
import com.ai.osmos.ads.views.managers.BannerAdComposeSettings
import com.ai.osmos.ads.views.managers.BannerAdViewComposeManager

class BannerAdComposable(
    private val context: Context,
    private val adViewMap: Map<*, *>,
    private val settings: BannerAdComposeSettings,
    private val manager: BannerAdViewComposeManager
) {
    /**
     * The invoke operator lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // This reads manager.config on every recomposition, while the other values come from the
        // settings captured at construction.
        BannerAdViewCompose(
            context = context,
            adViewMap = adViewMap,
            width = settings.width,
            height = settings.height,
            adLabelText = settings.adLabelText,
            adLabelAlignment = settings.adLabelAlignment,
            errorCallback = settings.errorCallback,
            adClickListener = settings.adClickListener,
            viewLoadListener = settings.viewLoadListener,
            actionListener = settings.actionListener,
            config = manager.config,
        )
    }
}
