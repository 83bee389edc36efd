package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView
import kotlinx.coroutines.CoroutineScope

/**
 * Adds the hidden placeholder to the interstitial ad view.
 */
internal class InterstitialPlaceholderAction(
    private val view: InterstitialAdView,
    private val context: Context
): suspend (CoroutineScope) -> Unit {
    /**
     * Ignores the scope argument; the placeholder is added on whichever dispatcher invokes this
     * lambda.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        view.addHiddenPlaceholder(context)
    }
}
