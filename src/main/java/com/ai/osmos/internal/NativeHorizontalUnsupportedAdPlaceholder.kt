/*
 * An unsupported horizontal native ad just gets the view's hidden placeholder.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdHorizontalView

suspend fun addNativeHorizontalUnsupportedAdPlaceholder(view: NativeAdHorizontalView, context: Context) {
    view.addHiddenPlaceholder(context)
}
