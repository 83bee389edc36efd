/*
 * Suspend wrapper that shows the view's hidden placeholder, so coroutine code can render the no-ad
 * case.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.PDAAdHorizontalView

internal suspend fun addPdaHorizontalPlaceholder(view: PDAAdHorizontalView, context: Context) {
    view.addHiddenPlaceholder(context)
}
