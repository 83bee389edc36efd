package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.CarouselAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Regex

// Coroutine body: RecyclerView availability check and CRT validation, then binds the ad on Main
internal class CarouselAdViewLoader(
    private val carouselView: CarouselAdView,
    private val params: Map<String, Any?>,
    private val context: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // RecyclerView availability check
            val hasRecyclerView = try {
                // The reflection probe means a missing RecyclerView dependency hides the carousel
                // instead of crashing.
                Class.forName("androidx.recyclerview.widget.RecyclerView")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
            if (!hasRecyclerView) {
                withContext(Dispatchers.Main) { carouselView.addHiddenPlaceholder(context) }
                return
            }

            // CRT validation
            val ad = params["ad"] as? AdConfig
            if (ad == null) {
                withContext(Dispatchers.Main) { carouselView.addHiddenPlaceholder(context) }
                return
            }
            val cliUbid = BaseAdView.textOrEmpty(ad)

            // Only version segments are lowercased, so "/V2/" matches the prefix check, e.g.
            // "osmos_sdk/carousel/V2/x" becomes "osmos_sdk/carousel/v2/x".
            val ct = ad.name.replace(Regex("/[Vv]\\d+/")) { it.value.lowercase() }
            // Only v1 and v2 carousel crts are bound; others stay hidden.
            if (!ct.startsWith("osmos_sdk/carousel/v1/") && !ct.startsWith("osmos_sdk/carousel/v2/")) {
                withContext(Dispatchers.Main) { carouselView.addHiddenPlaceholder(context) }
                return
            }

            withContext(Dispatchers.Main) {
                CarouselAdViewBinder(ad, carouselView, context, cliUbid).load()
            }
        } catch (e: Exception) {
            // Any exception leaves a hidden placeholder.
            withContext(Dispatchers.Main) { carouselView.addHiddenPlaceholder(context) }
        }
    }
}
