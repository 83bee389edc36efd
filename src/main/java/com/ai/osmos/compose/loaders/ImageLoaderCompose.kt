/*
 * Shows one image ad in Compose as an Android ImageView inside a clickable Box, and keeps
 * per-placement state in shared companion collections so the state outlives the composable. Each
 * call builds a placement key and looks up or creates an ImageAdState under it. It seeds the
 * remembered load and impression flags from that state. Visibility is derived from the view
 * reference, a layout-pass counter bumped by onGloballyPositioned, and the screen size in pixels.
 * Whenever the visibility or the load flag changes, the impression check runs again. The shared
 * collections last until clearCaches, which ImageLoaderLifecycleObserver calls.
 */
package com.ai.osmos.compose.loaders

import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleEventObserver
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.internal.AdClickAction
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.AdVisibilityChecker
import com.ai.osmos.internal.ImageAd
import com.ai.osmos.internal.ImageAdState
import com.ai.osmos.internal.ImageLoadPreDrawEffect
import com.ai.osmos.internal.ImageViewFactory
import com.ai.osmos.internal.ImpressionCheckAction
import com.ai.osmos.internal.LayoutPassCounter
import com.ai.osmos.internal.registerLifecycleObserver
import com.ai.osmos.internal.MatchParentLayoutSetter
import com.ai.osmos.utils.error.ErrorCallback

class ImageLoaderCompose internal constructor(
    internal val imageLoader: ImageLoader,
    internal val adTracker: AdTracker
) {

    @Composable
    internal fun ImageAd(
        imageAd: ImageAd,
        cliUbid: String,
        modifier: Modifier,
        callback: ErrorCallback?,
        onClick: ((Map<String, Any?>) -> Unit)?,
        onImpression: ((Map<String, Any?>, String) -> Unit)?
    ) {
        val configuration = LocalConfiguration.current
        val density = LocalDensity.current
        val context = LocalContext.current
        // The key joins the composer's identity hash, cliUbid and uclid, for example
        // placement_12345_u1_c9, so the same ad and cliUbid under another composer get separate
        // entries.
        val key = "placement_${System.identityHashCode(currentComposer)}_${cliUbid}_${imageAd.uclid}"

        // Keyed on Unit, so it runs once each time this composable enters composition.
        LaunchedEffect(Unit) {
            registerLifecycleObserver(context)
        }
        // getOrPut creates the state only the first time a key is seen. Later compositions with
        // that key reuse the same object until the caches are cleared.
        val adState = stateByKey.getOrPut(key) { ImageAdState() }
        // Remembered per key, so these flags are copied from adState only when the key changes.
        // Later updates to the remembered values are not copied back by this code.
        val isImageLoaded =  remember (key){ mutableStateOf(adState.isImageLoaded)}
        val hasTrackedImpression = remember(key) {mutableStateOf(adState.hasTrackedImpression)}
        // The screen size in pixels. For example, 360 dp at density 3.0 gives
        // 1080.
        val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }.toInt()
        val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }.toInt()
        val imageViewRef = remember(key){ mutableStateOf<ImageView?>(null)}
        // Not keyed, so the pass count carries over when the key changes.
        val layoutPassCount = remember { mutableIntStateOf(0) }
        // Keyed on the screen sizes, so a new configuration gives the check its new sizes.
        val isImageVisible = remember(screenWidthPx, screenHeightPx) {
            derivedStateOf { AdVisibilityChecker(
                layoutPassCount,
                imageViewRef, screenWidthPx, screenHeightPx).invoke()
            }
        }
        // The reference starts as null and is filled in by the factory, so keying on it makes the
        // effect run again once the ImageView exists.
        DisposableEffect(imageViewRef.value) {
            ImageLoadPreDrawEffect(imageViewRef, key, isImageLoaded).invoke(this)
        }

        // Restarted on every change of either value, and any run still going for the old values is
        // cancelled.
        LaunchedEffect(isImageVisible.value, isImageLoaded.value) {
           ImpressionCheckAction(isImageVisible, isImageLoaded, hasTrackedImpression,
               imageViewRef, key, onImpression, imageAd, cliUbid, this@ImageLoaderCompose).invoke()
        }

        Box(
            modifier = modifier
                .clickable { AdClickAction(onClick, imageAd, this,  cliUbid).invoke() },
            contentAlignment = Alignment.Center
        ) {
            // The factory runs only when the view is first created. Each layout pass of the view
            // increments layoutPassCount, which makes isImageVisible be computed again.
            AndroidView(
                factory = { ImageViewFactory(this@ImageLoaderCompose, imageAd, cliUbid, callback, imageViewRef).invoke(it) },
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned {  LayoutPassCounter(layoutPassCount).invoke(it) },
                update = MatchParentLayoutSetter
            )
        }
    }

    /**
     * Held in the companion, so these values are shared by every ImageLoaderCompose instance in
     * the process.
     */
    companion object {
        val pendingKeys = mutableSetOf<String>()
        val stateByKey = mutableMapOf<String, ImageAdState>()
        var resumed: Boolean = false

        val lifecycleObserver: LifecycleEventObserver = ImageLoaderLifecycleObserver.instance

        /**
         * Empties both the pending keys and the saved states, so the next composition starts every
         * placement from a new ImageAdState.
         */
        internal fun clearCaches() {
            pendingKeys.clear()
            stateByKey.clear()
        }
    }
}
