/*
 * Adapts banner ads to Jetpack Compose: showAd renders nothing itself and instead returns a
 * composable lambda for the caller to place in its UI.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import androidx.compose.runtime.Composable
import com.ai.osmos.internal.AdsConfig
import com.ai.osmos.internal.BannerAdComposable

class BannerAdViewComposeManager internal constructor(internal val config: AdsConfig) {

    fun showAd(context: Context, ad: Map<String, Any>, adComposeSettings: BannerAdComposeSettings): @Composable () -> Unit {
        return {
            // BannerAdComposable runs each time the returned lambda composes, and it gets this
            // manager, whose config is internal.
            BannerAdComposable(context = context, adData = ad, settings = adComposeSettings, manager = this).invoke()
        }
    }

}
