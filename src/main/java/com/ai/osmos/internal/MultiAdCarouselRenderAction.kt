/*
 * Renders a multi-ad carousel from a parsed ads map. All view work runs on the main thread. It
 * falls back to a hidden placeholder when RecyclerView is not on the classpath, when ads["ad"] is
 * missing or not a list, or when any step throws.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MultiAdCarouselRenderAction(
    private val view: MultiAdCarouselView,
    private val ads: Map<String, Any>,
    private val context: Context
) {
    suspend operator fun invoke() {
        try {
            var hasRecyclerView = false
            try {
                // The class is looked up by name, so apps without RecyclerView still load this
                // code. If the lookup fails, the flag stays false.
                Class.forName("androidx.recyclerview.widget.RecyclerView")
                hasRecyclerView = true
            } catch (ignored: ClassNotFoundException) {
            }
            if (hasRecyclerView) {
                val adsList: List<Any?> =
                    (ads["ad"] as? List<*>) ?: run {
                        withContext(Dispatchers.Main) { view.addHiddenPlaceholder(context) }
                        return
                    }
                withContext(Dispatchers.Main) { CarouselAdAttachJob(view, context, adsList).execute() }
                return
            }
            withContext(Dispatchers.Main) { view.addHiddenPlaceholder(context) }
            return
        } catch (e: Exception) {
            // Any failure falls back to the placeholder on the main thread
        }
        withContext(Dispatchers.Main) {
            MultiAdCarouselPlaceholderAction(view, context).invoke()
        }
    }
}
