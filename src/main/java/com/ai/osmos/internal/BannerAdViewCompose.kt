/*
 * Renders one banner ad in Compose from the map's "ad" entry, first filtering by the ad's name
 * prefix and then choosing the image or video path by its type. The click, load and action
 * listeners and the error callback go to a remembered BannerAdViewComposeImpl through
 * LaunchedEffects, and the loader callbacks read them back from it when they fire. Image and video
 * loaders and their trackers are remembered per call site, while the video PlayerController is
 * shared through PlayerCacheHolder once created. Both branches size a gray Box from the requested
 * size, clamped to the screen, or from the media's aspect ratio, then draw the ad and the optional
 * label inside it.
 */
package com.ai.osmos.internal

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.compose.loaders.ImageLoaderCompose
import com.ai.osmos.compose.loaders.VideoLoaderCompose
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Click listener of the compose banner: gets the clicked ad's map. */
internal typealias AdActionListener = (Map<*, *>) -> Unit

/** View-load listener of the compose banner: gets the shown ad's map and the cliUbid. */
internal typealias ViewLoadListener = (Map<*, *>, String) -> Unit

/** Video action listener of the compose banner: the ad's map, the action, the time and the duration. */
internal typealias ActionListener = (Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit

/**
 * Displays an advertisement with the specified configuration.
 *
 * This composable handles ad loading, error handling and interaction events.
 *
 * @param context Context used to render the ad.
 * @param adData Data related to the ad payload; the ad is read from the "ad" key.
 * @param width Optional target width for the ad view.
 * @param height Optional target height for the ad view.
 * @param labelText Optional label to display on the ad.
 * @param labelGravity Optional gravity of the ad label.
 * @param errorCallback Callback invoked when ad loading fails.
 * @param onClick Callback invoked when the ad is clicked.
 * @param onLoad Callback invoked when the ad is successfully loaded.
 * @param onAction Callback invoked for actions from the ad.
 * @param config The ads configuration.
 */
@Composable
internal fun BannerAdViewCompose(context: Context,
                                 adData: Map<*, *>,
                                 width: Int?,
                                 height: Int?,
                                 labelText: String?,
                                 labelGravity: Int?,
                                 errorCallback: ErrorCallback?,
                                 onClick: AdActionListener?,
                                 onLoad: ViewLoadListener?,
                                 onAction: ActionListener?,
                                 config: AdsConfig
) {
    // remember has no key, so the impl is built from the first config seen here and later config
    // arguments do not replace it; the loaders below read adViewImpl.config, so they use that
    // first config too.
    val adViewImpl: BannerAdViewComposeImpl =
        remember { BannerAdViewComposeImpl(config) }
    // Runs after composition and again whenever the callback instance changes; if the callback
    // turns null, the let skips and the impl keeps the previous callback.
    LaunchedEffect(errorCallback) {
        errorCallback?.let { adViewImpl.setErrorCallback(it) }
    }

    // Re-runs whenever a different onClick lambda is passed, so a caller creating a new lambda on
    // each recomposition re-registers it each time.
    LaunchedEffect(onClick) {
        SetAdClickListener(onClick, adViewImpl).set()
    }

    // The load listener set here is read through adViewImpl.viewLoadListener when the loaders
    // report a view, not captured at composition, so a re-registration takes effect without
    // rebuilding the loaders.
    LaunchedEffect(onLoad) {
        SetViewLoadListener(onLoad, adViewImpl).set()
    }

    // Same re-registration pattern for video actions, read back through adViewImpl.actionListener.
    LaunchedEffect(onAction) {
        SetActionListener(onAction, adViewImpl).set()
    }

    // Image loader
    val imageLoaderContext = LocalContext.current
    // Remembered without a key, so one ImageLoader with its own IO scope and tracker lives as long
    // as this call site stays in the composition.
    val imageLoader = remember {
        ImageLoader(
            CoroutineScope(Dispatchers.IO + SupervisorJob()),
            AdTracker(CoroutineScope(Dispatchers.IO + SupervisorJob()), adViewImpl.config, imageLoaderContext)
        )
    }

    // Video loader, shared across ad views once created
    val videoLoaderContext = LocalContext.current
    // Keyed on the config's hash, so the lookup reruns only when that hash changes; the controller
    // it returns may still be the one cached under an earlier config.
    val videoLoader = remember(adViewImpl.config.hashCode()) {
        // This scope and the tracker below are used only when no controller is cached yet;
        // otherwise they are created and then dropped.
        val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val adTracker =
            AdTracker(CoroutineScope(Dispatchers.IO + SupervisorJob()), adViewImpl.config, videoLoaderContext)
        // Double-checked lookup: the unlocked read skips the lock once a controller exists, and
        // the second read inside the lock keeps two first callers from each creating and storing a
        // controller.
        PlayerCacheHolder.cachedPlayerController ?: synchronized(PlayerCacheHolder.instance) {
            PlayerCacheHolder.cachedPlayerController
                ?: PlayerController(coroutineScope, adTracker).also { PlayerCacheHolder.cachedPlayerController = it }
        }
    }

    // Image loader compose
    val imageComposeContext = LocalContext.current
    // A tracker separate from the ImageLoader's, created with the same config and the current
    // context.
    val imageComposeTracker = remember {
        AdTracker(CoroutineScope(Dispatchers.IO + SupervisorJob()), adViewImpl.config, imageComposeContext)
    }
    // Wraps the remembered imageLoader, so it is built once and keeps pointing at that loader.
    val imageLoaderCompose = remember { ImageLoaderCompose(imageLoader, imageComposeTracker) }
    imageLoader.errorCallback = errorCallback // set now: the image load below starts before any LaunchedEffect runs

    // Video loader compose
    val videoComposeContext = LocalContext.current
    // Tracker for the video compose wrapper, separate from the one given to the PlayerController.
    val videoComposeTracker = remember {
        AdTracker(CoroutineScope(Dispatchers.IO + SupervisorJob()), adViewImpl.config, videoComposeContext)
    }
    // Wraps whichever controller videoLoader resolved on first composition; remember has no key,
    // so a later change of videoLoader does not rebuild this wrapper.
    val videoLoaderCompose = remember { VideoLoaderCompose(videoLoader, videoComposeTracker) }

    // Pass the error callback to the loaders
    LaunchedEffect(errorCallback) {
        // Repeated here so a later change of errorCallback also reaches the image loader.
        imageLoader.errorCallback = errorCallback

        // Unlike the image loader, the video loader gets its error callback only here, after
        // composition, and the render call below does not pass it directly.
        videoLoader.errorCallback = errorCallback
    }

    // A missing "ad" entry, or one that is not AdConfig, yields an empty full-size Box.
    val adContent = adData["ad"] as? AdConfig
    if (adContent != null) {
        // A null id falls back to an empty string, which is passed on as the cliUbid to the
        // loaders and load listener.
        val cliUbid = adContent.id ?: ""
        // Only whole version segments between slashes are lowercased: "osmos_sdk/image/V2/x"
        // becomes "osmos_sdk/image/v2/x" and passes, while "OSMOS_SDK/image/v1/x" keeps its case
        // and fails, and "/V3/" becomes "/v3/" but matches no accepted prefix.
        val cleanImageName = adContent.name.replace(Regex("/[Vv]\\d+/")) { it.value.lowercase() }
        val isImageAd =
            cleanImageName.startsWith("osmos_sdk/image/v1/") || cleanImageName.startsWith("osmos_sdk/image/v2/")
        // Same transform as the image name, so the two cleaned names are always equal; only the
        // prefix tested differs.
        val cleanVideoName = adContent.name.replace(Regex("/[Vv]\\d+/")) { it.value.lowercase() }
        val isVideoAd =
            cleanVideoName.startsWith("osmos_sdk/video/v1/") || cleanVideoName.startsWith("osmos_sdk/video/v2/")

        // Names outside the four accepted prefixes return before anything is emitted, so nothing
        // is drawn, unlike a missing ad, which still emits an empty full-size Box.
        if (!isImageAd && !isVideoAd) {
            return
        } else if ((adContent != null) && (isImageAd || isVideoAd)) {

            // with lets type below resolve to adContent.type; the name check only admits the ad,
            // and the type alone picks the branch, so an image-prefixed name with VIDEO type takes
            // the video path.
            with(adContent) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // Each branch casts to its concrete class and validates; a failed cast or
                    // check leaves the outer Box empty.
                    when (type) {
                        AdType.IMAGE -> {
                            // The url must be non-null and non-empty and AdMediaValidator must
                            // accept the ad before anything is sized or loaded.
                            val imageAd = adContent as? ImageAd

                            val imageElement = imageAd?.elements

                            val imageUrl = imageElement?.value
                            if (imageAd != null && imageUrl != null && imageUrl.isNotEmpty() && AdMediaValidator.isImageValid(
                                    adContent
                                )
                            ) {

                                // Screen size in dp from the current configuration, used only to
                                // cap the requested size.
                                val screenWidth =
                                    LocalConfiguration.current.screenWidthDp
                                val screenHeight =
                                    LocalConfiguration.current.screenHeightDp

                                // A requested size larger than the screen is capped: width 500 on
                                // a 411dp-wide screen gives 411, while a missing width stays null
                                // and falls to the ratio or fill cases below.
                                val safeWidth =
                                    width?.let { minOf(it, screenWidth) }
                                val safeHeight =
                                    height?.let { minOf(it, screenHeight) }

                                // The element's own pixel dimensions give the ratio, for example
                                // 1200 by 628 gives about 1.91; a zero or negative side gives null
                                // so no ratio modifier is applied.
                                val aspectRatio: Float? =
                                    if (imageElement.width > 0 && imageElement.height > 0) {
                                        imageElement.width.toFloat() / imageElement.height.toFloat()
                                    } else null

                                Box(
                                    modifier = Modifier
                                        .then(
                                            when {
                                                // First match wins: with both width and height set
                                                // the ratio is ignored, and with width 300 and ratio
                                                // 1.91 the box is 300dp wide and about 157dp tall.
                                                safeWidth != null && safeHeight != null ->
                                                    Modifier
                                                        .width(safeWidth.dp)
                                                        .height(safeHeight.dp)

                                                safeWidth != null && aspectRatio != null ->
                                                    Modifier
                                                        .width(safeWidth.dp)
                                                        .aspectRatio(aspectRatio)

                                                safeWidth != null ->
                                                    Modifier
                                                        .width(safeWidth.dp)
                                                        .wrapContentHeight()

                                                // Height alone fills the available width at that
                                                // height, ignoring the ratio.
                                                safeHeight != null ->
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .height(safeHeight.dp)

                                                // With no requested size the width fills the parent
                                                // and the height follows the ratio; with no ratio
                                                // either the box fills the parent.
                                                aspectRatio != null ->
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .aspectRatio(aspectRatio)

                                                else ->
                                                    Modifier.fillMaxSize()
                                            }
                                        )
                                        .background(Color.LightGray)
                                ) {
                                    // The click and load lambdas look up the listeners on
                                    // adViewImpl when invoked, so they forward whatever the
                                    // LaunchedEffects last registered; errorCallback is the
                                    // current parameter value.
                                    imageLoaderCompose.ImageAd(
                                        imageAd,
                                        cliUbid,
                                        Modifier.fillMaxSize(),
                                        errorCallback,
                                        { adViewImpl.adClickListener?.invoke(it) },
                                        { adMap, adId ->
                                            adViewImpl.viewLoadListener?.invoke(
                                                adMap,
                                                adId
                                            )
                                        })
                                    // Emitted after the loader so it sits above the ad in this
                                    // Box. A null or empty labelText draws no label.
                                    if(labelText != null && labelText.isNotEmpty())  adViewImpl.drawAdLabel(labelText, labelGravity)
                                }

                            }
                        }
                        // Mirrors the image branch for sizing and validation; it adds an action
                        // callback and passes the context parameter rather than LocalContext.
                        AdType.VIDEO -> {
                            // A VIDEO-typed ad that is not a VideoAd fails this cast, so the outer
                            // Box stays empty.
                            val videoAd = adContent as? VideoAd

                            val videoElement = videoAd?.elements
                            val videoUrl = videoElement?.value
                            if (videoAd != null && videoUrl != null && videoUrl.isNotEmpty() && AdMediaValidator.isVideoValid(
                                    adContent
                                )
                            ) {

                                val screenWidth =
                                    LocalConfiguration.current.screenWidthDp
                                val screenHeight =
                                    LocalConfiguration.current.screenHeightDp

                                // Same screen cap as the image branch: a requested height of 900
                                // on a 780dp-tall screen gives 780.
                                val safeWidth =
                                    width?.let { minOf(it, screenWidth) }
                                val safeHeight =
                                    height?.let { minOf(it, screenHeight) }

                                // For example 1920 by 1080 gives about 1.78; with width 360 and no
                                // height the box is 360dp wide and about 203dp tall.
                                val aspectRatio: Float? =
                                    if (videoElement.width > 0 && videoElement.height > 0) {
                                        videoElement.width.toFloat() / videoElement.height.toFloat()
                                    } else null

                                Box(
                                    modifier = Modifier
                                        .then(
                                            when {
                                                // Same priority order as the image branch, so the
                                                // two branches size identically for the same inputs.
                                                safeWidth != null && safeHeight != null ->
                                                    Modifier
                                                        .width(safeWidth.dp)
                                                        .height(safeHeight.dp)

                                                safeWidth != null && aspectRatio != null ->
                                                    Modifier
                                                        .width(safeWidth.dp)
                                                        .aspectRatio(aspectRatio)

                                                safeWidth != null ->
                                                    Modifier
                                                        .width(safeWidth.dp)
                                                        .wrapContentHeight()

                                                safeHeight != null ->
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .height(safeHeight.dp)

                                                aspectRatio != null ->
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .aspectRatio(aspectRatio)

                                                else ->
                                                    Modifier.fillMaxSize()
                                            }
                                        )
                                        .background(Color.LightGray)
                                ) {
                                    // Time and duration reach the action listener unchanged, as
                                    // provided by the video loader, together with the ad map and
                                    // action type.
                                    videoLoaderCompose.renderVideoAd(
                                        context,
                                        videoAd,
                                        cliUbid,
                                        Modifier.fillMaxSize(),
                                        { adViewImpl.adClickListener?.invoke(it) },
                                        { adMap, adId ->
                                            adViewImpl.viewLoadListener?.invoke(
                                                adMap,
                                                adId
                                            )
                                        },
                                        { adMap, actionType, time, duration ->
                                            adViewImpl.actionListener?.invoke(
                                                adMap,
                                                actionType,
                                                time,
                                                duration
                                            )
                                        }
                                    )
                                    // Same label rule as the image branch, emitted after the video
                                    // so it is drawn over it.
                                    if(labelText != null && labelText.isNotEmpty())  adViewImpl.drawAdLabel(labelText, labelGravity)
                                }
                            }
                        }
                        else -> {
                            // Any other AdType gets an empty full-size Box inside the outer Box.
                            Box(modifier = Modifier.fillMaxSize())
                        }

                    }
                }
            }
        }
    } else {
        // Keeps a full-size placeholder in the layout when the "ad" entry is missing or not an
        // AdConfig.
        Box(modifier = Modifier.fillMaxSize())
    }

}
