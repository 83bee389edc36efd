/*
 * Renders one banner ad through BannerAdViewCompose from stored ad data, compose settings and the
 * manager's config. Calling the instance like a function passes the settings' size and label
 * straight through and casts the three listener settings to their internal listener types.
 */
package com.ai.osmos.internal

import android.content.Context
import androidx.compose.runtime.Composable
import com.ai.osmos.ads.views.managers.BannerAdComposeSettings
import com.ai.osmos.ads.views.managers.BannerAdViewComposeManager

class BannerAdComposable(
    private val context: Context,
    private val adData: Map<*, *>,
    private val settings: BannerAdComposeSettings,
    private val manager: BannerAdViewComposeManager
) {
    /**
     * This suppression covers the casts of adClickListener, viewLoadListener and actionListener to
     * AdActionListener, ViewLoadListener and ActionListener.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        BannerAdViewCompose(
            context = context,
            adData = adData,
            width = settings.width,
            height = settings.height,
            labelText = settings.adLabelText,
            labelGravity = settings.adLabelAlignment,
            errorCallback = settings.errorCallback,
            onClick = settings.adClickListener as AdActionListener?,
            onLoad = settings.viewLoadListener as ViewLoadListener?,
            onAction = settings.actionListener as ActionListener?,
            config = manager.config,
        )
    }
}
