/*
 * Detaches an entry's pre-draw listener from its frame layout's view tree observer and always
 * returns true, so used as a removal predicate it drops every entry.
 */
package com.ai.osmos.internal

import android.view.ViewTreeObserver
import android.widget.FrameLayout

object RemoveOnPreDrawListener : (MutableMap.MutableEntry<FrameLayout?, ViewTreeObserver.OnPreDrawListener?>) -> Boolean {
    override fun invoke(entry: MutableMap.MutableEntry<FrameLayout?, ViewTreeObserver.OnPreDrawListener?>): Boolean {
        val view = entry.key
        val listener = entry.value

        view?.viewTreeObserver?.removeOnPreDrawListener(listener)
        return true
    }
}
