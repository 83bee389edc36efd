/*
 * Turns each carousel card into a RecyclerView page: video cards get a player layout from the
 * loader's player controller, all others an image view from its image loader. Every bind clears a
 * reused FrameLayout and builds a single-element ad from the carousel's shared fields and the
 * card's media. It wires a click handler that reports, tracks and sends an OMID click, and
 * optionally wraps the media in an ad label. All pages share one OMID session, and the load
 * listener fires once, when the first card is bound.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.renderer.loaders.CarouselAdLoader
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.models.events.VideoActionType
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.InteractionType
import kotlin.collections.ArrayList

/**
 * Adapter for rendering carousel ads in a RecyclerView
 */
internal class CarouselAdAdapter(
    private val loader: CarouselAdLoader,
    private val context: Context,
    private val items: ArrayList<CarouselAdElement>,
    private val carouselAd: CarouselAd,
    private val cliUbid: String,
    private val adWidth: Int,
    private val adHeight: Int,
    private val itemWidth: Int,
    private val labelText: String?,
    private val labelGravity: Int?,
    private val onAdClicked: ((Map<String, Any?>, Map<String, Any?>, String) -> Unit)?,
    private val loadListener: CarouselViewLoadCallback?,
    private val omidSession: AdSessionWrapper?,
    private val actionListener: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set once the first card has been bound, so the load listener fires at most once per adapter
     * instance.
     */
    private var hasTriggeredCarouselLoaded = false
    /**
     * View type for video cards; every other media type uses 0 and the image holder.
     */
    private val VIDEO_VIEW_TYPE = 1

    override fun getItemViewType(position: Int): Int {
        val media = items[position].media
        // Matching ignores case, so "Video" or "VIDEO" also get a player; any other type, such as
        // "gif", falls back to image rendering.
        return if (media.type.equals("video", ignoreCase = true)) VIDEO_VIEW_TYPE else 0
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The holder only gets an empty frame, itemWidth wide and as tall as the list; its media
        // is added in onBindViewHolder, which clears it first.
        val container = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return if (viewType == VIDEO_VIEW_TYPE) VideoViewHolder(container) else CarouselImageViewHolder(container)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is VideoViewHolder -> {
                // The handler is null once the view is detached; otherwise pending posts are
                // dropped, including the friendly-obstruction registration queued during bind.
                holder.frame.handler?.removeCallbacksAndMessages(null)
                // Hands the PlayerView saved during bind to the controller's releasePlayer before
                // the holder is reused for another card.
                loader.playerController.releasePlayer(holder.playerView)
            }
            is CarouselImageViewHolder -> {
                holder.frame.handler?.removeCallbacksAndMessages(null)
            }
        }
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val card = items[position]

        when (holder) {
            is VideoViewHolder -> {
                val container = holder.frame
                // Holders are reused across positions, so the previous card's views are removed
                // first; otherwise pages would stack.
                container.removeAllViews()

                // Rendering size comes from adWidth and adHeight, not the card's own media size;
                // the other fields are shared by every card.
                val videoAd = VideoAd(
                    clientId = carouselAd.clientId,
                    au = carouselAd.au,
                    rank = carouselAd.rank,
                    clickTrackingUrl = carouselAd.clickTrackingUrl,
                    impressionTrackingUrl = carouselAd.impressionTrackingUrl,
                    uclid = carouselAd.uclid,
                    crt = carouselAd.crt,
                    elements = AdDimensions(
                        value = card.media.value,
                        height = adHeight,
                        width = adWidth,
                        type = card.media.type,
                        destinationUrl = card.destinationUrl
                    ),
                    cliUbid = cliUbid
                )

                // The layout gets a per-position id, e.g. "u1-2" for the third card when cliUbid
                // is "u1", while videoAd keeps the plain cliUbid used for click tracking.
                val videoView = loader.playerController.createVideoAdLayout(
                    context = context,
                    videoAd = videoAd,
                    width = adWidth,
                    height = adHeight,
                    cliUbid = "$cliUbid-$position",
                    autoplayEnabled = true,
                    adSessionWrapper = omidSession,
                    progressCallback = actionListener,
                    true
                )

                // Width is itemWidth rather than adWidth; the labeled layout below reads its size
                // from these params.
                videoView.layoutParams = ViewGroup.LayoutParams(itemWidth, adHeight)
                // Expects the player view as the layout's first child; any other child throws
                // ClassCastException. It is saved so onViewRecycled can release it.
                val playerView = videoView.getChildAt(0) as PlayerView
                holder.playerView = playerView

                container.setOnClickListener {
                    // The second map reports the card's own media height and width, not the
                    // rendered adHeight and adWidth; a null destination URL arrives as the text
                    // "null".
                    onAdClicked?.invoke(
                        AdMappers.adItemToMap(carouselAd),
                        mapOf(
                            "value" to card.media.value,
                            "height" to card.media.height,
                            "width" to card.media.width,
                            "type" to card.media.type,
                            "destination_url" to card.destinationUrl
                        ),
                        videoAd.elements.destinationUrl.toString()
                    )
                    videoAd.cliUbid?.let {
                        // Tracking uses videoAd's cliUbid, without the position suffix, together
                        // with the carousel's third-party click trackers.
                        loader.adTracker.launchClickTracking(videoAd.uclid, it, carouselAd.elements.thirdPartyClickTrackers)
                    }

                    // The OMID click goes last, after the listener and click tracking; with no
                    // session only those two run.
                    omidSession?.sendUserInteraction(InteractionType.CLICK)
                }

                if (!labelText.isNullOrEmpty()) {
                    // With a label, the video is wrapped in a layout sized from videoView's
                    // params, itemWidth by adHeight, and only the wrapper is added to the
                    // container.
                    val labeledLayout = PlayerViewHelper.createLabeledLayout(
                        context = context,
                        label = labelText,
                        gravity = labelGravity,
                        width = videoView.layoutParams.width,
                        height = videoView.layoutParams.height,
                        imageView = null,
                        frame = videoView,
                        fillWidth = false
                    )
                    container.addView(labeledLayout.container, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, adHeight
                    ).apply {
                        gravity = Gravity.CENTER
                    })
                    // Posted so the label is registered after this bind has added it; it is marked
                    // as an obstruction with purpose OTHER on the shared session.
                    container.post {
                        omidSession?.addFriendlyObstruction(labeledLayout.adLabel,
                            FriendlyObstructionPurpose.OTHER,
                            "Ad label indicator")
                    }
                } else {
                    // Without a label the video is added directly, full width, adHeight tall and
                    // centred.
                    container.addView(videoView, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        adHeight
                    ).apply { gravity = Gravity.CENTER })
                }
            }
            is CarouselImageViewHolder -> {
                val container = holder.frame
                container.removeAllViews()
                val imageAd = ImageAd(
                    clientId = carouselAd.clientId,
                    au = carouselAd.au,
                    rank = carouselAd.rank,
                    clickTrackingUrl = carouselAd.clickTrackingUrl,
                    impressionTrackingUrl = carouselAd.impressionTrackingUrl,
                    uclid = carouselAd.uclid,
                    crt = carouselAd.crt,
                    elements = AdDimensions(
                        value = card.media.value,
                        height = adHeight,
                        width = adWidth,
                        type = card.media.type,
                        destinationUrl = card.destinationUrl
                    ),
                    cliUbid = cliUbid
                )
                val imageView = ImageLoader.createImageViewWithParams(
                    context = context,
                    width = if (itemWidth == ViewGroup.LayoutParams.MATCH_PARENT) null else itemWidth,
                    height = adHeight
                )
                // Uses the same per-position cliUbid as the video slides. autoStart is true: the
                // shared session is already started and CarouselImpressionListener tracks the
                // carousel's impression, so the image gets no session start, impression or click
                // listener of its own, and a tap reaches the card's container below.
                loader.imageLoader.loadImage(
                    imageAd = imageAd,
                    imageView = imageView,
                    cliUbid = "$cliUbid-$position",
                    autoStart = true,
                    session = omidSession,
                )
                // Same reporting, tracking and OMID click order as the video branch, using the
                // image ad's destination URL.
                container.setOnClickListener { view ->
                    onAdClicked?.invoke(
                        AdMappers.adItemToMap(carouselAd),
                        mapOf(
                            "value" to card.media.value,
                            "height" to card.media.height,
                            "width" to card.media.width,
                            "type" to card.media.type,
                            "destination_url" to card.destinationUrl
                        ),
                        imageAd.elements.destinationUrl.toString()
                    )
                    imageAd.cliUbid?.let {
                        loader.adTracker.launchClickTracking(imageAd.uclid, it, carouselAd.elements.thirdPartyClickTrackers)
                    }
                    omidSession?.sendUserInteraction(InteractionType.CLICK)
                }

                if (!labelText.isNullOrEmpty()) {
                    // Here the label wraps the image view itself, sized from its own layout
                    // params, and no frame is passed.
                    val labeledLayout = PlayerViewHelper.createLabeledLayout(
                        context = context,
                        label = labelText,
                        gravity = labelGravity,
                        width = imageView.layoutParams.width,
                        height = imageView.layoutParams.height,
                        imageView = imageView,
                        frame = null,
                        fillWidth = false
                    )
                    container.addView(labeledLayout.container, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, adHeight
                    ).apply {
                        gravity = Gravity.CENTER
                    })
                    // Same deferred obstruction registration as for video labels.
                    container.post {
                        omidSession?.addFriendlyObstruction(labeledLayout.adLabel,
                            FriendlyObstructionPurpose.OTHER,
                            "Ad label indicator")
                    }
                } else {
                    container.addView(imageView, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        adHeight
                    ).apply { gravity = Gravity.CENTER })
                }
            }
        }

        // Fires only the first time position 0 is bound, after its views are added; later binds
        // never fire it, and if position 0 is never bound it never fires.
        if (!hasTriggeredCarouselLoaded && position == 0) {
            hasTriggeredCarouselLoaded = true
            loadListener?.invoke(AdMappers.adItemToMap(carouselAd))
        }
    }
}
