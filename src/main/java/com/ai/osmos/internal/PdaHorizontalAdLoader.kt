package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdHorizontalView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PdaHorizontalAdLoader(
        private val params: Map<String, Any?>,
        private val view: PDAAdHorizontalView,
        private val context: Context,
    ) {
        /**
         * Each view task is switched to the main thread, so this may be called from a background
         * dispatcher.
         */
        suspend operator fun invoke() {
            try {
                // A missing key or a value of another type gives null and falls through to the
                // missing-ad placeholder.
                val ad: AdConfig? = params.get("ad") as? AdConfig

                if (ad != null){
                    val cliUbid= BaseAdView.idOrEmpty(ad)
                    // Only names the view accepts as PDA creatives are rendered; any other named
                    // ad shows the unsupported state.
                    if (view.isPdaCrt(ad.name)) {
                        withContext(Dispatchers.Main){ renderPdaHorizontalAd(view, ad, context, cliUbid) }
                    } else {
                        withContext(Dispatchers.Main){ HorizontalNonPdaCrtPlaceholder(view, context).add() }
                    }

                }else {
                    withContext(Dispatchers.Main) { addPdaHorizontalPlaceholder(view, context) }
                }
            } catch (e: Exception) {
                // Any failure is handed to the load-failure placeholder on the main thread
                withContext(Dispatchers.Main){ HorizontalLoadFailurePlaceholder(view, context).add() }
            }
        }
    }
