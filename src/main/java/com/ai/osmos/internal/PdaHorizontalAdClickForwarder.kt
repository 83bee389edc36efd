/*
 * Function object that forwards click data to the view's adClickListener, read at call time.
 * Nothing happens while that listener is null.
 */
package com.ai.osmos.internal

import com.ai.osmos.ads.views.PDAAdHorizontalView

internal class PdaHorizontalAdClickForwarder(
    private val view: PDAAdHorizontalView
) : (Map<String, Any?>, Any?, Any?) -> Unit {

    override fun invoke(thirdPartyTrackers: Map<String, Any?>, adTrackers: Any?, productsData: Any?) {
        view.adClickListener?.invoke(thirdPartyTrackers, adTrackers, productsData)
    }
}
