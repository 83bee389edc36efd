/*
 * Binds carousel cards to a RecyclerView, building each card inside a fresh FrameLayout with
 * either the factory's video renderer or its image loader. On bind, dp sizes become pixels and the
 * frame is cleared and refilled. A click listener runs click tracking, then the optional item
 * callback with the ad map, card map and destination URL. Bind exceptions are reported to the
 * factory as parsing errors.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.renderer.loaders.ImageLoader

internal class PdaCarouselAdapter(
    private val viewFactory: PdaAdViewFactory,
    private val context: Context,
    private val pdaAdData: PdaAd,
    private val carouselCards: List<CarouselAdElement>,
    private val cliUbid: String?,
    private val heightDp: Int?,
    private val widthDp: Int?,
    private val onItemClick: ((Map<String, Any?>?, Map<String, Any?>?, String) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Any card whose media type is not "video", in any letter case, gets view type 0 and an image
     * holder.
     */
    private val VIEW_TYPE_VIDEO = 1
    /**
     * Cleared only after position 0 binds without throwing, because the reset sits after the bind
     * inside the try.
     */
    var initialBindPending = true // Flag to track the first bind

    override fun getItemViewType(position: Int): Int {
        val card = carouselCards[position]
        return if (card.media.type.equals("video", ignoreCase = true)) VIEW_TYPE_VIDEO else 0
    }

    override fun getItemCount(): Int = carouselCards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val frame = FrameLayout(context)
        return if (viewType == VIEW_TYPE_VIDEO) PdaCarouselVideoHolder(frame) else PdaCarouselImageViewHolder(frame)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            val item = carouselCards[position]
            val density = context.resources.displayMetrics.density

            // A null width or height becomes 0. For example, 150 dp at density 2.0 gives 300 px,
            // and the cast truncates fractions, so 101 dp at 1.5 gives 151.
            val widthPx = ((widthDp ?: 0) * density).toInt()
            val heightPx = ((heightDp ?: 0) * density).toInt()

            if (holder is PdaCarouselVideoHolder) {
                // Recycled holders still hold the previous card's view, so the frame is emptied
                // before the new layout is added.
                holder.frame.removeAllViews()
                // Video data and layout take dp sizes, while the frame's layout params below use
                // pixels.
                val videoData = viewFactory.createVideoAdData(pdaAdData, widthDp ?: 0, heightDp ?: 0, item)

                // The key is the cliUbid and position, such as "null-3" when cliUbid is null.
                val videoLayout = viewFactory.videoRenderer.createVideoAdLayout(
                    context,
                    videoData,
                    widthDp ?: 0,
                    heightDp ?: 0,
                    "${cliUbid}-$position",
                    true,
                    null,
                    null,
                    false
                )

                // Relies on the renderer's layout having a PlayerView as its first child.
                // Otherwise the cast throws and the catch below reports the error.
                val videoPlayer = videoLayout.getChildAt(0) as PlayerView
                holder.playerView = videoPlayer

                // Click tracking runs before the callback, and a null cliUbid in the video data is
                // sent as an empty string.
                holder.frame.setOnClickListener { v ->
                    viewFactory.adTracker.launchClickTracking(
                        videoData.uclid,
                        videoData.cliUbid ?: "",
                        pdaAdData.elements.thirdPartyClickTrackers
                    )
                    onItemClick?.invoke(
                        AdMappers.productListAdToMap(pdaAdData),
                        AdMappers.carouselCardToMap(item),
                        item.destinationUrl
                    )
                }
                holder.frame.addView(videoLayout, FrameLayout.LayoutParams(widthPx, heightPx))

            } else if (holder is PdaCarouselImageViewHolder) {
                holder.frame.removeAllViews()
                val imageData = viewFactory.createImageAdData(pdaAdData, widthPx, heightPx, item)

                val imgView = ImageLoader.createScaledImageView(context, widthDp ?: 0, heightDp ?: 0, false)
                viewFactory.imageLoader.loadImage(imageData, imgView, "${cliUbid}-$position", true)

                holder.frame.setOnClickListener { v ->
                    viewFactory.adTracker.launchClickTracking(
                        imageData.uclid,
                        imageData.cliUbid ?: "",
                        pdaAdData.elements.thirdPartyClickTrackers
                    )
                    onItemClick?.invoke(
                        AdMappers.productListAdToMap(pdaAdData),
                        AdMappers.carouselCardToMap(item),
                        item.destinationUrl
                    )
                }
                holder.frame.addView(imgView, FrameLayout.LayoutParams(widthPx, heightPx))
            }

            // After the first bind, the flag should no longer apply
            if (initialBindPending && position == 0) { initialBindPending = false }

        } catch (e: Exception) {
            // The error is reported instead of thrown, so the holder may be left empty or partly
            // built for this position.
            viewFactory.reportError("Error binding carousel item at position $position: ${e.message}", ErrorCode.PARSING_ERROR, e)
        }
    }
}
