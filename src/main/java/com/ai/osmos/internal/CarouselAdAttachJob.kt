/*
 * Builds the carousel layout for a MultiAdCarouselView from parsed ad items and attaches it to
 * that view. MultiAd items pass through unchanged, ImageAd and VideoAd items are rewrapped as
 * MultiAd, and anything else, including null, is dropped.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView

class CarouselAdAttachJob(
    private val view: MultiAdCarouselView,
    private val context: Context,
    private val items: List<Any?>
) {
    fun execute() {
        // Width and height are read from the view at call time; the view's margin, position,
        // settings and listeners are forwarded as they stand.
        val layout = view.carouselController.createMultiAd(
            context,
            view.width,
            view.height,
            // A unit that serves one ad parses to an ImageAd or VideoAd; it is shown as a one-ad list.
            items.mapNotNull { it as? MultiAd ?: (it as? ImageAd)?.run { MultiAd(clientId, au, rank, clickTrackingUrl, impressionTrackingUrl, uclid, crt, elements, null, cliUbid) }
                ?: (it as? VideoAd)?.run { MultiAd(clientId, au, rank, clickTrackingUrl, impressionTrackingUrl, uclid, crt, elements, null, cliUbid) } }.toMutableList(),
            view.margin,
            view.position,
            view.clientUbid,
            view.duration,
            view.adClickedListener,
            view.onViewLoadListener,
            view.onActionListener
        )
        // Nothing is removed from the view first, so each execute call adds another child.
        view.addView(layout)
    }
}
