package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Internal class for handling native ad rendering operations
 */
internal class NativeAdLoadAction(
    private val params: Map<String, Any?>,
    private val view: NativeAdView,
    private val context: Context
): suspend (CoroutineScope) -> Unit {
    
    /**
     * Render native ad with coroutine-based approach
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // A missing value or a non-AdConfig value becomes null and takes the NativeMissingAdPlaceholder
            // path.
            val ad = params["ad"] as? AdConfig
            if (ad != null) {
                val cliUbid = BaseAdView.idOrEmpty(ad)
                
                // Full rendering needs a NativeAd with a non-empty product name and a non-empty
                // image URL; any other config only attaches.
                if (ad is NativeAd && ad.name.isNotEmpty() && !ad.imageUrl.isNullOrEmpty()) {
                    withContext(Dispatchers.Main) { renderNativeAd(view, ad, context, cliUbid) }
                } else {
                    withContext(Dispatchers.Main) { NativeUnsupportedAdPlaceholder(view, context).attach() }
                }
            } else {
                withContext(Dispatchers.Main) { NativeMissingAdPlaceholder(view, context).add() }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { view.addNativeLoadFailurePlaceholder(context) }
        }
    }
}
