/*
 * Builds horizontally scrolling ad strips as FrameLayouts, each holding a RecyclerView and a row
 * of dot indicators: one strip for a single carousel ad with one shared OMID session, and one for
 * a list of multi-ads. computeLayoutSize turns device metrics, the first item's declared size and
 * optional dp caps into pixel sizes for the container and the cards. After a strip is built, a
 * scroll listener and a posted first call run selectCenteredItem, which pauses the previously
 * focused video, recolours the dots and starts the centred item through playerController.
 * recyclerView, multiRecyclerView, currentPosition and indicatorLayout are shared by both
 * builders, and each lateinit RecyclerView must be built before selection runs in its mode.
 */
package com.ai.osmos.ads.renderer.loaders

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.internal.AdRecyclerAdapter
import com.ai.osmos.internal.AdSessionWrapper
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.ApiErrorException
import com.ai.osmos.internal.AttachStateListener
import com.ai.osmos.internal.CarouselAd
import com.ai.osmos.internal.CarouselAdAdapter
import com.ai.osmos.internal.CarouselAdElement
import com.ai.osmos.internal.CarouselImpressionListener
import com.ai.osmos.internal.CarouselViewLoadCallback
import com.ai.osmos.internal.ExceptionMessages
import com.ai.osmos.internal.LayoutResult
import com.ai.osmos.internal.MultiAd
import com.ai.osmos.internal.OmidSessionCache
import com.ai.osmos.internal.OmidSessionFactory
import com.ai.osmos.internal.PlayerViewHolder
import com.ai.osmos.internal.SpacingItemDecoration
import com.ai.osmos.internal.VideoViewHolder
import com.ai.osmos.internal.CenteredItemScrollListener
import com.ai.osmos.models.events.VideoActionType
import com.iab.omid.library.osmosai.adsession.CreativeType
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import com.ai.osmos.internal.PlayerController

/**
 * Holds the selection and session state for both builders; the coroutine scope is only passed on
 * to the image loader and the player controller.
 */
class CarouselAdLoader internal constructor(
    coroutineScope: CoroutineScope,
    internal val adTracker: AdTracker
) {
    companion object {
        /**
         * Returns sizes in pixels, while every cap arrives in dp. Example: a 1080x2400 screen at
         * density 3 and a first card of 320x180 give a base of 960x540. With no caps, the width is
         * 960 and the height is 960/1.78+0.5, rounded down to 540. containerWidth stays 960
         * because it is under 1080, and itemViewWidth becomes MATCH_PARENT because 960 >= 960.
         */
        internal fun computeLayoutSize(
            context: Context,
            maxWidth: Int?, maxHeight: Int?,
            maxCardWidth: Int?, maxCardHeight: Int?,
            carouselMode: Boolean,
            carouselAd: CarouselAd?,
            multiAd: MultiAd?
        ): LayoutResult {
            val metrics = context.resources.displayMetrics
            val deviceWidth  = metrics.widthPixels
            val deviceHeight = metrics.heightPixels

            // Treats its argument as a dp value and returns whole pixels for the current density.
            fun dp(px: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px.toFloat(), metrics).toInt()

            // A missing first card, missing elements or a non-positive declared width falls back
            // to the full device width; heights below follow the same rule.
            val baseWidth  = if (carouselMode) {
                carouselAd?.elements?.carouselCards?.firstOrNull()
                    ?.takeIf { it.media.width  > 0 }?.media?.width?.let { dp(it) } ?: deviceWidth
            } else {
                multiAd?.elements?.takeIf { it.width  > 0 }?.width?.let { dp(it) } ?: deviceWidth
            }
            val baseHeight = if (carouselMode) {
                carouselAd?.elements?.carouselCards?.firstOrNull()
                    ?.takeIf { it.media.height > 0 }?.media?.height?.let { dp(it) } ?: deviceHeight
            } else {
                multiAd?.elements?.takeIf { it.height > 0 }?.height?.let { dp(it) } ?: deviceHeight
            }

            // Width over height of the base size, used to derive whichever dimension a caller
            // leaves uncapped.
            val aspectRatio = baseWidth.toFloat() / baseHeight

            val mW  = maxWidth?.let { dp(it) }
            val mH  = maxHeight?.let { dp(it) }
            val mCW = maxCardWidth?.let { dp(it) }
            val mCH = maxCardHeight?.let { dp(it) }

            // 1) Container
            val (wCapped, hCapped) = when {
                // With both caps given, each is clamped to the device on its own, so the aspect
                // ratio is not kept.
                mW != null && mH != null -> Pair(minOf(mW, deviceWidth), minOf(mH, deviceHeight))
                mW != null -> {
                    val w = minOf(mW, deviceWidth)
                    // Adding 0.5 before toInt rounds the derived height to the nearest pixel
                    // instead of truncating it.
                    Pair(w, minOf((w / aspectRatio + 0.5f).toInt(), deviceHeight))
                }
                mH != null -> {
                    val h = minOf(mH, deviceHeight)
                    Pair(minOf((h * aspectRatio + 0.5f).toInt(), deviceWidth), h)
                }
                else -> {
                    // With no caps, the declared width is limited to the screen and the height is
                    // derived from it, then limited to the screen height.
                    val w = minOf(baseWidth, deviceWidth)
                    Pair(w, minOf((w / aspectRatio + 0.5f).toInt(), deviceHeight))
                }
            }

            // 2) Items
            val (iW, iH) = when {
                // Card caps are clamped to the container computed above rather than to the device,
                // so a card never outgrows its strip.
                mCW != null && mCH != null ->
                    Pair(minOf(mCW, wCapped), minOf(mCH, hCapped))
                mCW != null -> {
                    val w = minOf(mCW, wCapped)
                    Pair(w, minOf((w / aspectRatio + 0.5f).toInt(), hCapped))
                }
                mCH != null -> {
                    val h = minOf(mCH, hCapped)
                    Pair(minOf((h * aspectRatio + 0.5f).toInt(), wCapped), h)
                }
                else -> Pair(wCapped, hCapped)
            }

            // A width that reaches its limit is sent as MATCH_PARENT rather than a fixed pixel
            // size.
            val containerWidth   = if (wCapped >= deviceWidth) ViewGroup.LayoutParams.MATCH_PARENT else wCapped
            // A card as wide as the container is sent as MATCH_PARENT, so it fills its parent
            // instead of using a fixed width.
            val itemViewWidth    = if (iW   >= wCapped)        ViewGroup.LayoutParams.MATCH_PARENT else iW

            // The builders read viewWidth and carouselHeight for the RecyclerView and outer frame,
            // and pass cardWidth, cardHeight and itemViewWidth to the adapters.
            return LayoutResult(wCapped, hCapped, iW, iH,
                containerWidth, itemViewWidth)
        }
    }


    internal val imageLoader = ImageLoader(coroutineScope,adTracker)
    /**
     * Starts playback in playItemAt, and its releaseAll is called first in releaseSharedSession.
     */
    internal val playerController = PlayerController(coroutineScope,adTracker)
    // ─── Carousel State ───
    private var carouselMode = false
    private lateinit var recyclerView: RecyclerView
    private lateinit var multiRecyclerView: RecyclerView
    /**
     * -1 means nothing has been selected yet, so the first centred item always differs from it and
     * gets played.
     */
    private var currentPosition = -1
    private var indicatorLayout: LinearLayout? = null
    /**
     * Set by createCarouselAd, passed to the carousel adapter, and cleared by
     * releaseSharedSession.
     */
    internal var sharedSession: AdSessionWrapper? = null
    private var carouselLifecycleObserver: CarouselLifecycleObserver? = null
    /**
     * Handed to MultiAdLifecycleObserver; nothing in this class adds sessions to it.
     */
    internal val multiAdSessions = ArrayList<AdSessionWrapper>()
    private fun attachScrollListener(carouselMode: Boolean, recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(CenteredItemScrollListener(this, carouselMode = carouselMode))
        // post defers the first selection until the view has had a chance to lay out its children,
        // because before that childCount and width are zero.
        recyclerView.post {
            selectCenteredItem(carouselMode)
        }
    }

    /**
     * Scans only the children currently laid out and measures each centre as left + width/2
     * against half the RecyclerView width. Example: at width 1000, centres at 200 and 700 are 300
     * and 200 away, so the second child wins. On equal distances the earlier child is kept,
     * because the comparison is strict.
     */
    public fun selectCenteredItem(carouselMode: Boolean) {
        val recyclerView =  if (carouselMode) this.recyclerView else  multiRecyclerView
        val cx = recyclerView.width / 2
        var bestPos = -1
        var bestDist = Int.MAX_VALUE

        for (i in 0 until (recyclerView.childCount)) {
            if (recyclerView.childCount == 0) return
            val child = recyclerView.getChildAt(i)
            val childCenter = child.left + child.width / 2
            val dist = abs(childCenter - cx)
            if (dist < bestDist) {
                bestDist = dist
                bestPos = recyclerView.getChildAdapterPosition(child)
            }
        }

        // Most scroll callbacks end here, because the centred item has not changed.
        if (bestPos == currentPosition) return

        // Pause old
        // This must run before currentPosition is reassigned, or the wrong holder would be paused.
        val oldVH = recyclerView.findViewHolderForAdapterPosition(currentPosition)
        // Only video holders of the matching mode are paused, and image holders are ignored.
        // Clearing playWhenReady stops playback without releasing the player.
        when {
            carouselMode && oldVH is VideoViewHolder ->
                oldVH.playerView?.player?.playWhenReady = false
            !carouselMode && oldVH is PlayerViewHolder ->
                oldVH.playerView?.player?.playWhenReady = false
        }
        currentPosition = bestPos

        // Dot i turns white when i equals the new adapter position, which relies on the dots being
        // added in list order, one per item.
        indicatorLayout?.let { indicatorLayout ->
            for (i in 0 until indicatorLayout.childCount) {
                (indicatorLayout.getChildAt(i) as? TextView)?.setTextColor(
                    if (i == currentPosition) Color.WHITE else Color.GRAY
                )
            }
        }

        // Play new
        playItemAt(recyclerView, currentPosition,carouselMode)
    }

    /**
     * Does nothing when the holder at that position is not laid out or is not the video holder
     * type for the mode. The post runs playback after the frame's pending layout.
     */
    public fun playItemAt(recyclerView: RecyclerView, position: Int,carouselMode: Boolean) {
        if(carouselMode) {
            val vh = recyclerView.findViewHolderForAdapterPosition(position)
            if (vh is VideoViewHolder) {
                vh.frame.post {
                    vh.playerView?.let { playerController.playOnlyView(it) }
                }
            }
        }else{
            val vh = recyclerView.findViewHolderForAdapterPosition(position)
            if (vh is PlayerViewHolder) {
                vh.frame.post {
                    vh.playerView?.let { playerController.playOnlyView(it) }
                }
            }
        }
    }



    /**
     * Releases every player before finishing the OMID session, then drops the session from
     * OmidSessionCache and clears the field, so a repeated call only releases players. An
     * exception from finish is caught here, which skips the cache removal and leaves the field
     * set.
     */
    internal fun releaseSharedSession() {
        playerController.releaseAll()
        try {
            sharedSession?.finish()
            sharedSession?.let { OmidSessionCache.instance.removeSession(it) }
            sharedSession = null
        } catch (ex: Exception) {
            val e = ApiErrorException(
                "ERROR_UNKNOWN",
                ExceptionMessages.appendExceptionMessage(ex, StringBuilder("Failed to finish shared session: ")),
                ex
            )
        }
    }

    /**
     * Adds one grey bullet per entry of multiAd, or of imageAdList when multiAd is null. Each call
     * replaces indicatorLayout, so selection recolours only the most recently built row.
     * bottomMargin is in raw pixels.
     */
    private fun addPageIndicator(context: Context, parent: FrameLayout, multiAd: List<MultiAd>?, imageAdList: ArrayList<CarouselAdElement>?) {
        indicatorLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = 16
            }
        }
        for (i in multiAd ?: imageAdList ?: emptyList()) {
            indicatorLayout?.addView(TextView(context).apply {
                text = "\u2022"
                textSize = 20f
                setTextColor(Color.GRAY)
            })
        }
        parent.addView(indicatorLayout)
    }


    /**
     * Order matters: sizes are computed first, then the shared session is created, has
     * contentLayout registered as its ad view and is started. Only then is that session given to
     * the adapter, followed by the dots, the scroll listener and the impression listeners.
     */
    internal fun createCarouselAd(
        context: Context,
        maxWidth: Int?,
        maxHeight: Int?,
        maxCardWidth: Int?,
        maxCardHeight: Int?,
        adLabelText: String?,
        adLabelAlignment: Int?,
        cliUbid: String,
        adList: ArrayList<CarouselAdElement>,
        carouselAd: CarouselAd,
        onItemClick: ((Map<String, Any?>, Map<String, Any?>, String) -> Unit)?,
        onViewLoad: CarouselViewLoadCallback?,
        onAction: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?
    ): FrameLayout {
        val contentLayout = FrameLayout(context)
        val layout: LayoutResult = computeLayoutSize(
            context, maxWidth, maxHeight, maxCardWidth, maxCardHeight, true, carouselAd, null
        )

        // A single VIDEO element, matched case-insensitively, makes the whole session a VIDEO
        // creative and turns on media events.
        val hasVideo = adList.any { it.media.type.equals("VIDEO", ignoreCase = true) }
        val adType = if (hasVideo) CreativeType.VIDEO else CreativeType.NATIVE_DISPLAY


        sharedSession = OmidSessionFactory.createSession(
            context, adType, carouselAd.uclid, carouselAd.elements.verificationScripts
        )
        try {
            sharedSession?.apply {
                mediaEventsEnabled = hasVideo
                registerAdView(contentLayout)
                start()
            }

            // Tie the shared OMID session to the host lifecycle
            if (context is androidx.lifecycle.LifecycleOwner && sharedSession != null) {
                carouselLifecycleObserver = CarouselLifecycleObserver(sharedSession!!)
                context.lifecycle.addObserver(carouselLifecycleObserver!!)
            }
        } catch (ex: Exception) {
            val e = ApiErrorException(
                "ERROR_UNKNOWN",
                ExceptionMessages.appendExceptionMessage(ex, StringBuilder("Failed to start shared AdSession: ")),
                ex
            )
        }

        recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            layoutParams = ViewGroup.LayoutParams(layout.viewWidth, layout.carouselHeight)
        }

        // Set before the adapter is built.
        carouselMode = true
        recyclerView.adapter = CarouselAdAdapter(
            this, context, adList, carouselAd, cliUbid,
            layout.cardWidth, layout.cardHeight, layout.itemViewWidth,
            adLabelText, adLabelAlignment, onItemClick, onViewLoad, sharedSession, onAction
        )
        // 10 dp of spacing between cards in pixels, for example 30 px at density 3.
        val px = (10 * context.resources.displayMetrics.density).toInt()
        recyclerView.addItemDecoration(SpacingItemDecoration(px))
        contentLayout.addView(recyclerView)

        // Passes adList as imageAdList, so there is one dot per card.
        addPageIndicator(context, contentLayout, null, adList)
        attachScrollListener(carouselMode, recyclerView)

        // The two listeners reference each other through shared refs
        val impressionListenerRef = Ref.ObjectRef<CarouselImpressionListener?>()
        // Each listener needs a reference to the other, so the empty ObjectRef holders are created
        // first and filled in once both objects exist.
        val attachListenerRef = Ref.ObjectRef<View.OnAttachStateChangeListener?>()
        impressionListenerRef.element = CarouselImpressionListener(
            contentLayout, this, carouselAd, cliUbid, hasVideo, attachListenerRef)
        val stateListener = AttachStateListener(impressionListenerRef, contentLayout)
        attachListenerRef.element = stateListener
        contentLayout.addOnAttachStateChangeListener(stateListener)
        // The impression listener runs as a pre-draw listener on the returned frame.
        contentLayout.viewTreeObserver.addOnPreDrawListener(impressionListenerRef.element)

        contentLayout.apply { layoutParams = FrameLayout.LayoutParams(layout.viewWidth, layout.carouselHeight) }
        return contentLayout
    }

    /**
     * Sized from the first multi-ad only; an empty list falls back to device dimensions. Unlike
     * the carousel path, no OMID session is created here.
     */
    internal fun createMultiAd(
        context: Context,
        maxWidth: Int?,
        maxHeight: Int?,
        multiAd: MutableList<MultiAd>,
        maxCardWidth: Int?,
        maxCardHeight: Int?,
        adLabelText: String?,
        adLabelAlignment: Int?,
        onAdClick: ((Map<String, Any?>) -> Unit)?,
        onViewLoad: ((Map<String, Any?>, String) -> Unit)?,
        onAction: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?
    ): FrameLayout {
        val contentLayout = FrameLayout(context)
        val layout: LayoutResult = computeLayoutSize(
            context, maxWidth, maxHeight, maxCardWidth, maxCardHeight, false, null, multiAd.firstOrNull()
        )

        multiRecyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            layoutParams = ViewGroup.LayoutParams(layout.viewWidth, layout.carouselHeight)
        }

        carouselMode = false
        multiRecyclerView.adapter = AdRecyclerAdapter(
            this, context, multiAd,
            layout.cardWidth, layout.cardHeight, layout.itemViewWidth,
            adLabelText, adLabelAlignment, onAdClick, onViewLoad, onAction
        )
        val px = (10 * context.resources.displayMetrics.density).toInt()
        multiRecyclerView.addItemDecoration(SpacingItemDecoration(px))
        contentLayout.addView(multiRecyclerView)

        addPageIndicator(context, contentLayout, multiAd, null)
        attachScrollListener(carouselMode, multiRecyclerView)

        // Each call registers a new observer with the LifecycleOwner's lifecycle; any other
        // context gets none.
        if (context is androidx.lifecycle.LifecycleOwner) {
            val multiAdLifecycleObserver = MultiAdLifecycleObserver(multiAdSessions)
            context.lifecycle.addObserver(multiAdLifecycleObserver)
        }

        contentLayout.apply { layoutParams = FrameLayout.LayoutParams(layout.viewWidth, layout.carouselHeight) }
        return contentLayout
    }


}
