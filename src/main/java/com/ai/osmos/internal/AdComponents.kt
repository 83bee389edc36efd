/*
 * Bundles what ad rendering shares: image and video loaders built from one coroutine scope and
 * tracker, the native ad views, the config and an optional error callback.
 */
package com.ai.osmos.internal

import android.view.View
import android.widget.LinearLayout
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope

internal class AdComponents(
    scope: CoroutineScope,
    adTracker: AdTracker,
    val config: AdsConfig
) {
    val imageLoader: ImageLoader = ImageLoader(scope, adTracker)
    val videoLoader: PlayerController = PlayerController(scope, adTracker)
    val nativeAdViews: NativeAdViews = NativeAdViews()
    var errorCallback: ErrorCallback? = null

    companion object {
        @JvmStatic
        fun addViews(layout: LinearLayout, vararg views: View?) {
            // Null views are skipped, so callers can pass optional parts; the others are added in
            // argument order.
            views.forEach { v -> v?.let { layout.addView(it) } }
        }
    }
}
