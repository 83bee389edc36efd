/*
 * Turns a list of MultiAd items into fixed-size cells for a RecyclerView carousel. getItemViewType
 * picks the video or image path from elements.type, and onCreateViewHolder makes an empty
 * FrameLayout for the cell. onBindViewHolder converts the item into a VideoAd or ImageAd sized to
 * the adapter's width and height, opens an OMID session, and builds the view through the loader's
 * player controller or image loader. Clicks go first to OMID, then to the host callback, then to
 * the loader's ad tracker. When a label text is set, the ad is wrapped in a labeled layout, and
 * its label is later reported to OMID as a friendly obstruction.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.renderer.loaders.CarouselAdLoader
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.models.events.VideoActionType
import com.iab.omid.library.osmosai.adsession.CreativeType
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.InteractionType

/**
 * Carousel adapter that gives each MultiAd its own frame, picking a video or image holder by
 * format. Each bind opens an OMID session and adds it to loader.multiAdSessions until the holder
 * is recycled.
 */
class AdRecyclerAdapter internal constructor(
    private val loader: CarouselAdLoader,
    private val context: Context,
    private val items: List<MultiAd>,
    private val width: Int,
    private val height: Int,
    private val itemWidth: Int,
    private val labelText: String?,
    private val labelGravity: Int?,
    private val onItemClick: ((Map<String, Any?>) -> Unit)?,
    private val onViewLoad: ((Map<String, Any?>, String) -> Unit)?,
    private val onAction: ((Map<String, Any?>, VideoActionType?, Float?, Int?) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every other item gets view type 0, which onCreateViewHolder treats as the image path.
     */
    private val VIEW_TYPE_VIDEO = 1

    override fun getItemViewType(position: Int): Int {
        // The match ignores case, so "VIDEO" or "Video" also picks the video holder. A null type
        // or any other string, such as "image", falls through to 0.
        return if (items[position].elements.type?.equals("video", ignoreCase = true) == true) {
            VIEW_TYPE_VIDEO
        } else {
            0
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val frame = FrameLayout(context)
        // Each cell is itemWidth wide and as tall as the RecyclerView. itemWidth may be
        // MATCH_PARENT, and the image branch checks for that value.
        val params = RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        frame.layoutParams = params
        // Holders start empty because onBindViewHolder builds their content, so a recycled holder
        // can be rebound to any item of the same view type.
        return if (viewType == VIEW_TYPE_VIDEO) PlayerViewHolder(frame) else MultiAdImageViewHolder(frame)
    }

    /**
     * Recycling ends the video or image session and removes it from multiAdSessions, so sessions
     * do not pile up while scrolling.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // A video holder owns a session and a PlayerView, while an image holder owns only a
        // session.
        if (holder is PlayerViewHolder) {
            // Clears every pending message on the handler the frame is attached to, including
            // runnables queued by holder.frame.post during a bind. The handler is null when the
            // frame is detached, and then nothing is cleared.
            holder.frame.handler?.removeCallbacksAndMessages(null)
            try {
                holder.omidSession?.finish()
                loader.multiAdSessions.remove(holder.omidSession)
            } catch (e: Exception) {
                ApiErrorException(
                    "ERROR_UNKNOWN",
                    "Failed to finish session on recycle: ${e.message}",
                    e
                )
            }
            // With the field cleared, a later recycle of this holder cannot finish the same
            // session a second time.
            holder.omidSession = null
            // Hands the PlayerView stored at bind time to the loader's player controller for
            // release.
            loader.playerController.releasePlayer(holder.playerView)
        } else if (holder is MultiAdImageViewHolder) {
            // Same handler clearing as in the video branch, so a queued label-obstruction runnable
            // does not outlive this bind.
            holder.frame.handler?.removeCallbacksAndMessages(null)
            holder.omidSession?.finish()
            loader.multiAdSessions.remove(holder.omidSession)
            holder.omidSession = null
        }
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Fires on every bind, not once per item, so an item scrolled back into view is reported
        // again. If cliUbid is null, toString() passes the text "null".
        onViewLoad?.invoke(AdMappers.adItemToMap(item), item.cliUbid.toString())
        when (holder) {
            is PlayerViewHolder -> {
                // A recycled frame still holds the previous bind's container or labeled layout, so
                // it is emptied first.
                holder.frame.removeAllViews()
                // The VideoAd's elements take the adapter's height and width, so every video cell
                // gets the same size.
                val videoAd = VideoAd(
                    clientId = item.clientId,
                    au = item.au,
                    rank = item.rank,
                    clickTrackingUrl = item.clickTrackingUrl,
                    impressionTrackingUrl = item.impressionTrackingUrl,
                    uclid = item.uclid,
                    crt = item.crt,
                    elements = AdDimensions(
                        item.elements.value,
                        height,
                        width,
                        item.elements.type,
                        item.elements.destinationUrl,
                        item.elements.verificationScripts,
                        thirdPartyImpressionTrackers = item.elements.thirdPartyImpressionTrackers,
                        thirdPartyClickTrackers = item.elements.thirdPartyClickTrackers
                    ),
                    null,
                    cliUbid = item.cliUbid,
                )
                // A null session is tolerated: each later OMID call is guarded with ?., and
                // nothing is added to multiAdSessions.
                val omidSession = OmidSessionFactory.createSession(
                    context,
                    CreativeType.VIDEO,
                    item.uclid,
                    videoAd.elements.verificationScripts
                )
                omidSession?.let { loader.multiAdSessions.add(it) }
                // The key combines cliUbid with the position, for example "abc-3" for position 3,
                // so two cells showing the same ad still get different keys.
                val container = loader.playerController.createVideoAdLayout(
                    context,
                    videoAd,
                    width,
                    height,
                    "${videoAd.cliUbid}-${position}",
                    false,
                    omidSession,
                    onAction,
                    true,
                )
                // Sets the container to itemWidth by height, and the labeled layout below reads
                // this as its size.
                container.layoutParams = ViewGroup.LayoutParams(itemWidth, height)
                // This assumes createVideoAdLayout puts the PlayerView at child index 0. Any other
                // first child throws ClassCastException here.
                val playerView = (container.getChildAt(0) as PlayerView)
                // Both are kept on the holder so that onViewRecycled can release this player and
                // finish this session.
                holder.playerView = playerView
                holder.omidSession = omidSession
                try {
                    omidSession?.let {
                        // Media events are switched on before the view is registered and the
                        // session starts.
                        it.mediaEventsEnabled = true
                    }

                    omidSession?.registerAdView(container)
                    omidSession?.start()
                } catch (e: Exception) {
                    ApiErrorException(
                        "ERROR_UNKNOWN",
                        "Failed to start individual video session: ${e.message}",
                        e
                    )
                }
                // The listener captures this bind's session and VideoAd, and a rebind replaces it,
                // so a tap always reports the item currently shown.
                holder.frame.setOnClickListener {
                    onVideoAdClick(
                        omidSession,
                        loader,
                        this@AdRecyclerAdapter,
                        videoAd,
                        it
                    )
                }
                // A null or empty label skips the wrapper, and the container goes straight into
                // the frame.
                if (!labelText.isNullOrEmpty()) {
                    val labeled = PlayerViewHelper.createLabeledLayout(
                        context, labelText,
                        labelGravity,
                        container.layoutParams.width,
                        container.layoutParams.height,
                        null,
                        container,
                        false
                    )
                    // The child fills the cell's width and is height tall, centered in the frame.
                    val frameParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height
                    ).apply { gravity = Gravity.CENTER }
                    // The labeled container wraps the video container, so it takes the container's
                    // place as the frame's only child.
                    holder.frame.addView(labeled.container, frameParams)
                    // Adding the obstruction is deferred to a later message on the frame's
                    // handler, after the labeled layout has been added. onViewRecycled drops this
                    // runnable if the holder is recycled first.
                    holder.frame.post {
                        addLabelObstruction(
                            omidSession,
                            labeled
                        )
                    }
                } else {
                    val frameParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height
                    ).apply { gravity = Gravity.CENTER }
                    holder.frame.addView(container, frameParams)
                }
            }

            is MultiAdImageViewHolder -> {
                holder.frame.removeAllViews()
                val imageAd = ImageAd(
                    clientId = item.clientId,
                    au = item.au,
                    rank = item.rank,
                    clickTrackingUrl = item.clickTrackingUrl,
                    impressionTrackingUrl = item.impressionTrackingUrl,
                    uclid = item.uclid,
                    crt = item.crt,
                    elements = AdDimensions(
                        item.elements.value,
                        height,
                        width,
                        item.elements.type,
                        item.elements.destinationUrl,
                        item.elements.verificationScripts,
                        thirdPartyImpressionTrackers = item.elements.thirdPartyImpressionTrackers,
                        thirdPartyClickTrackers = item.elements.thirdPartyClickTrackers
                    ),
                    cliUbid = item.cliUbid
                )
                // Image cells use NATIVE_DISPLAY. The session is stored on the holder right away,
                // so recycling can finish it even if a later step throws.
                val omidSession = OmidSessionFactory.createSession(
                    context,
                    CreativeType.NATIVE_DISPLAY,
                    item.uclid,
                    imageAd.elements.verificationScripts
                )
                omidSession?.let { loader.multiAdSessions.add(it) }
                holder.omidSession = omidSession
                val imageView = ImageLoader.createImageViewWithParams(
                    context,
                    if (itemWidth == RecyclerView.LayoutParams.MATCH_PARENT) null else itemWidth,
                    height
                )
                // The session is registered and started before loadImage, which receives the same
                // session.
                try {
                    omidSession?.registerAdView(imageView)
                    omidSession?.start()
                } catch (e: Exception) {
                    ApiErrorException(
                        "ERROR_UNKNOWN",
                        "Failed to start individual image session: ${e.message}",
                        e
                    )
                }
                // With autoStart false the loader tracks the image's impression once it is shown.
                // Its click listener then sits on the image itself, so the host callback goes in
                // as onClick.
                // The loader sends cliUbid as the user's cli_ubid, so it stays unchanged.
                loader.imageLoader.loadImage(
                    imageAd = imageAd,
                    imageView = imageView,
                    cliUbid = imageAd.cliUbid.orEmpty(),
                    autoStart = false,
                    session = omidSession,
                    onClick = onItemClick
                )
                // The image view's own listener handles taps on the image, so this frame listener
                // only sees taps on the frame outside the image.
                holder.frame.setOnClickListener {
                    onImageAdClick(
                        omidSession,
                        loader,
                        this@AdRecyclerAdapter,
                        imageAd,
                        it
                    )
                }
                // Here the image view is passed as the content and the container argument is null,
                // the reverse of the video path.
                if (!labelText.isNullOrEmpty()) {
                    // labeled layout in recycler
                    val labeled = PlayerViewHelper.createLabeledLayout(
                        context, labelText,
                        labelGravity,
                        imageView.layoutParams.width,
                        imageView.layoutParams.height,
                        imageView,
                        null,
                        false
                    )
                    val frameParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height
                    ).apply { gravity = Gravity.CENTER }
                    holder.frame.addView(labeled.container, frameParams)
                    // As in the video path, the obstruction is added once the posted runnable
                    // runs. Recycling cancels it.
                    holder.frame.post { addImageLabelObstruction(omidSession, labeled) }
                } else {
                    val frameParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height
                    ).apply { gravity = Gravity.CENTER }
                    holder.frame.addView(imageView, frameParams)
                }
            }
        }
    }

    companion object {

        /**
         * Runs in a fixed order: the OMID click, then the host callback, then trackClick. A
         * failing OMID call is caught, so the callback and tracking still run. Tracking is skipped
         * when cliUbid is null.
         */
        private fun onVideoAdClick(
            omidSession: AdSessionWrapper?,
            loader: CarouselAdLoader,
            adapter: AdRecyclerAdapter,
            videoAd: VideoAd,
            view: View?
        ) {
            omidSession?.let { session ->
                try {
                    session.sendUserInteraction(InteractionType.CLICK)
                } catch (e: Exception) {
                    ApiErrorException(
                        "ERROR_UNKNOWN",
                        "Failed to track video click interaction: ${e.message}",
                        e
                    )
                }
            }
            adapter.onItemClick?.invoke(
                AdMappers.adItemToMap(videoAd)
            )

            // The tracker receives the ad's third-party click trackers along with uclid and
            // cliUbid.
            videoAd.cliUbid?.let { cliUbid ->
                loader.adTracker.trackClick(
                    uclid = videoAd.uclid,
                    cliUbid = cliUbid,
                    clickTrackingUrls = videoAd.elements.thirdPartyClickTrackers,
                )
            }
        }

        /**
         * Same order as onVideoAdClick, using the image ad's uclid, cliUbid and third-party click
         * trackers.
         */
        private fun onImageAdClick(
            omidSession: AdSessionWrapper?,
            loader: CarouselAdLoader,
            adapter: AdRecyclerAdapter,
            imageAd: ImageAd,
            view: View?
        ) {
            omidSession?.let { session ->
                try {
                    session.sendUserInteraction(InteractionType.CLICK)
                } catch (e: Exception) {
                    ApiErrorException(
                        "ERROR_UNKNOWN",
                        "Failed to track image click interaction: ${e.message}",
                        e
                    )
                }
            }
            adapter.onItemClick?.invoke(
                AdMappers.adItemToMap(imageAd)
            )
            imageAd.cliUbid?.let { cliUbid ->
                loader.adTracker.trackClick(
                    uclid = imageAd.uclid,
                    cliUbid = cliUbid,
                    clickTrackingUrls = imageAd.elements.thirdPartyClickTrackers,
                )
            }
        }

        /**
         * Registers the ad label as a friendly obstruction with purpose OTHER, so OMID does not
         * count the label covering the ad against viewability. Does nothing when the session is
         * null.
         */
        private fun addLabelObstruction(
            omidSession: AdSessionWrapper?,
            labeled: AdContainerResult
        ) {
            omidSession?.let { session ->
                session.addFriendlyObstruction(
                    labeled.adLabel,
                    FriendlyObstructionPurpose.OTHER,
                    "Ad label indicator"
                )
            }
        }

        /**
         * The same friendly-obstruction registration, applied to the label in the image path.
         */
        private fun addImageLabelObstruction(
            omidSession: AdSessionWrapper?,
            labeled: AdContainerResult
        ) {
            omidSession?.let { session ->
                session.addFriendlyObstruction(
                    labeled.adLabel,
                    FriendlyObstructionPurpose.OTHER,
                    "Ad label indicator"
                )
            }
        }
    }
}
