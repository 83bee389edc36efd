/*
 * Shows native ads in a RecyclerView and draws one dot indicator per ad when constructed.
 * onCreateViewHolder makes an empty FrameLayout half the container wide, and bindAd fills it with
 * the factory's vertical or horizontal view. For positions not in boundPositions, bindAd also adds
 * a pre-draw listener and records it in preDrawListeners. Recycling and detaching remove those
 * listeners, and detaching also drops the held views, callbacks and factory, after which binding
 * adds no view.
 */
package com.ai.osmos.internal

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.models.enums.NativeAdStyle

/**
 * A [RecyclerView.Adapter] that renders native ad views, with one dot per ad
 * added to [dotIndicatorContainer].
 */
internal class NativeAdAdapter(
    val context: Context,
    val adType: NativeAdStyle,
    val containerWidth: Int,
    val mediaHeight: Int,
    val nativeAdList: List<NativeAd>,
    val adLabel: String?,
    val adLabelGravity: Int?,
    val customStyle: NativeAdCustomStyle?,
    var ctaView: View?,
    var overlayView: View?,
    var onAdClick: ((Map<String, Any?>) -> Unit)?,
    var onAdLoaded: ((Map<String, Any?>, String) -> Unit)?,
    var adViewFactory: NativeAdViewFactory?,
    val dotIndicatorContainer: LinearLayout,
    val impressionListener: TrackImpressionAction?,
) : RecyclerView.Adapter<NativeAdItemHolder>() {

    /**
     * Index of the dot drawn white at construction; at 0 the first ad's dot is highlighted.
     */
    var selectedIndex: Int = 0
    /**
     * bindAd adds no new pre-draw listener for positions listed here.
     */
    val boundPositions = mutableSetOf<Int>()
    /**
     * Keyed by the ad view holding the listener, so recycling and release can remove exactly that
     * listener.
     */
    val preDrawListeners = mutableMapOf<View, ViewTreeObserver.OnPreDrawListener>()

    init {
        // Clears any dots already in the container so it holds exactly one per ad.
        dotIndicatorContainer.removeAllViews()

        repeat(nativeAdList.size) { index ->
            val dot = TextView(context).apply {
                text = "•"
                textSize = 20f
                setTextColor(if (index == selectedIndex) Color.WHITE else Color.GRAY)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    setMargins(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 4f, context?.resources?.displayMetrics
                        ).toInt(),
                        0,
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 4f, context?.resources?.displayMetrics
                        ).toInt(),
                        0
                    )
                }
            }
            dotIndicatorContainer.addView(dot)
        }
    }

    private fun handleItemClick(item: NativeAd, view: View) {
        // The callback gets the mapped ad first; tracking below runs only when the ad has a uclid
        // and a factory with a tracker is still set.
        onAdClick?.invoke(AdMappers.adItemToMap(item))
        // The click is tracked as the single native views track theirs (AdImpressionManager).
        item.uclid?.let { adViewFactory?.adTracker?.trackAdClick(it, item.cliUbid ?: "") }
    }

    override fun getItemCount(): Int = nativeAdList.size

    fun bindAd(holder: NativeAdItemHolder) {
        // NO_POSITION means the holder is no longer tied to an item, so nothing is bound.
        val position = holder.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        val item = nativeAdList[position]

        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, context?.resources?.displayMetrics
        ).toInt()
        // Half the container after one margin, in dp: 1080 px with 8dp = 22 px at density 2.75
        // gives (1080 - 22) / 2 = 529 px, and 529 / 2.75 ≈ 192 dp.
        val itemWidth = ((containerWidth - margin) / 2 / context.resources.displayMetrics.density).toInt()

        val nativeAdView: FrameLayout? = when (adType) {
            NativeAdStyle.VERTICAL -> adViewFactory?.createVerticalAdView(
                context, item, itemWidth, mediaHeight, adLabel, adLabelGravity, customStyle, ctaView, overlayView, true
            )
            NativeAdStyle.HORIZONTAL -> adViewFactory?.createHorizontalAdView(
                context, item, itemWidth, mediaHeight, adLabel, adLabelGravity, customStyle, ctaView, overlayView, true
            )
        }

        // Null once releaseResources cleared the factory or when it returns no view; the holder
        // then keeps its previous content.
        if (nativeAdView == null) return

        nativeAdView.setOnClickListener { v -> handleItemClick(item, v) }

        // Adding a view that already has a parent throws IllegalStateException, so it is detached
        // first.
        val parent = nativeAdView.parent as? ViewGroup
        parent?.removeView(nativeAdView)
        holder.container.removeAllViews()
        holder.container.addView(nativeAdView)

        if (position !in boundPositions) {
            val listener = PreDrawLoadListener(nativeAdView, this, position)
            nativeAdView.viewTreeObserver.addOnPreDrawListener(listener)
            preDrawListeners[nativeAdView] = listener
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        releaseResources()
    }

    /**
     * Removes every tracked pre-draw listener, then drops the held views, callbacks and factory so
     * the adapter no longer references them.
     */
    fun releaseResources() {
        // Copy the keys, since removePreDrawListener removes entries from the map
        preDrawListeners.keys.toList().forEach { view ->
            removePreDrawListener(view)
        }
        preDrawListeners.clear()
        ctaView = null
        overlayView = null
        onAdClick = null
        onAdLoaded = null
        adViewFactory = null
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): NativeAdItemHolder {
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, context?.resources?.displayMetrics
        ).toInt()
        // Kept in pixels, while bindAd passes the same half-width to the factory in dp.
        val itemWidth = (containerWidth - margin) / 2

        val frameLayout = FrameLayout(context).apply {
            // No left margin, so neighbouring items end up one margin apart.
            layoutParams = RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = margin
                topMargin = margin
                bottomMargin = margin
            }
        }

        return NativeAdItemHolder(frameLayout)
    }

    override fun onBindViewHolder(holder: NativeAdItemHolder, position: Int) {
        bindAd(holder)
    }

    override fun onViewRecycled(holder: NativeAdItemHolder) {
        super.onViewRecycled(holder)
        // Listeners are removed while the children are still reachable, before the container is
        // cleared.
        for (i in 0 until holder.container.childCount) {
            val child = holder.container.getChildAt(i)
            removePreDrawListener(child)
        }
        holder.container.removeAllViews()
        holder.container.setOnClickListener(null)
    }

    fun removePreDrawListener(view: View) {
        preDrawListeners.remove(view)?.let { listener ->
            try {
                // Throws IllegalStateException when the observer is no longer alive; ignored,
                // since the entry is already out of the map.
                view.viewTreeObserver.removeOnPreDrawListener(listener)
            } catch (_: Exception) {}
        }
    }
}
