package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView

internal class AdLoaderFactory(
    private val baseAdView: BaseAdView,
    private val context: Context
) : () -> AdRequestManager {
    
    /**
     * Each call builds a new AdRequestManager that shares the view's coroutine scope and config.
     */
    override fun invoke(): AdRequestManager {
        return AdRequestManager(
            coroutineScope = baseAdView.coroutineScope,
            config = baseAdView.config,
            context = context
        )
    }
}
