package com.ai.osmos.internal

import com.ai.osmos.ads.views.PDAAdHorizontalView

/**
 * Lambda function that invokes the view load callback with ad data and CLI UBID.
 */
internal class ViewLoadCallback(private val view: PDAAdHorizontalView) : (Map<String, Any?>, String) -> Unit {
  
  override fun invoke(adData: Map<String, Any?>, cliUbid: String) {
    // Does nothing when the view has no load listener set.
    view.onViewLoadListener?.invoke(adData, cliUbid)
  }
}
