/*
 * Groups an image loader and a player controller that share one coroutine scope and ad tracker,
 * together with native ad views, the ads config and an optional error callback.
 */
package com.ai.osmos.internal

import android.view.View
import android.widget.LinearLayout
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope

internal class AdViewManager(
    coroutineScope: CoroutineScope, adTracker: AdTracker, val config: AdsConfig
) {
    val imageLoader = ImageLoader(coroutineScope, adTracker)
    val videoLoader = PlayerController(coroutineScope, adTracker)
    val nativeAdViews = NativeAdViews()
    var errorCallback: ErrorCallback? = null

    companion object {

        /**
         * Null views are skipped, and the rest are added to the parent in argument order.
         */
        fun addViews(parent: LinearLayout, vararg views: View?) {
            views.filterNotNull().forEach { view -> parent.addView(view) }
        }

    }

}
