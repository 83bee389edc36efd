package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdVerticalView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All view work runs on the main thread. An ad for which isPdaCrt holds gets a fresh layout and
 * any other ad the hidden placeholder. A missing ad, or any exception, gets the placeholder too.
 */
suspend fun loadPdaAd(
    payload: Map<String, Any?>,
    view: PDAAdVerticalView,
    context: Context
) {
    try {
        val ad = payload["ad"] as? AdConfig

        if (ad != null) {
            val cliUbid = BaseAdView.idOrEmpty(ad)
            if (view.isPdaCrt(ad.name)) {
                withContext(Dispatchers.Main) { buildVerticalAdLayout(view, ad, context, cliUbid) }
            } else {
                withContext(Dispatchers.Main) { addVerticalNonPdaCrtPlaceholder(view, context) }
            }

            return
        }

        withContext(Dispatchers.Main) { VerticalMissingAdPlaceholder(view, context).run() }

    } catch (error: Exception) {
        withContext(Dispatchers.Main) { VerticalLoadFailurePlaceholder(view, context).invoke() }
    }
}
