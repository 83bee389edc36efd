/*
 * Shared view and playback helpers for the ad player and video carousel. Most functions build
 * views in code, such as round icon buttons and labeled containers. updateCenteredItem and
 * bindVideoAt keep carousel playback in step with scrolling: the child closest to the
 * RecyclerView's horizontal center becomes selected, the previous holder's player is paused, an
 * indicator row is recolored, and the new holder's video is started through PlayerController.
 * selectedPosition is object-wide state, so every carousel using this object shares it.
 */
package com.ai.osmos.internal

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal object PlayerViewHelper {

    // Adapter position of the item currently centered in the carousel
    var selectedPosition = -1

    fun createIconButton(
        context: Context,
        iconRes: Int,
        size: Int,
        gravity: Int,
        marginTop: Int = 0,
        marginEnd: Int,
        marginBottom: Int = 0,
        onClick: (() -> Unit)?
    ): ImageButton {
        // The layout params assume a FrameLayout parent; the left margin is fixed at 0 and
        // marginEnd is applied as the right margin.
        return ImageButton(context).apply {
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                this.gravity = gravity
                setMargins(0, marginTop, marginEnd, marginBottom)
            }
            setImageResource(iconRes)
            // SRC_IN paints the icon solid black whatever its own colors, on a white oval with a 3
            // px black border.
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.BLACK)
                setColor(Color.WHITE)
            }
            setOnClickListener { onClick?.invoke() }
        }
    }

    /**
     * Returns without effect when the holder has no player view.
     */
    fun playOnlyHolderVideo(holder: PdaCarouselVideoHolder, playerController: PlayerController) {
        val playerView = holder.playerView ?: return
        playerController.playOnlyView(playerView)
    }

    /**
     * Converts dp to pixels using the context's display density; for example, 10 dp at density 2.0
     * gives 20 px, and toInt truncates any fraction.
     */
    fun dpToPx(context: Context?, dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context?.resources?.displayMetrics
        ).toInt()
    }

    fun createLabeledLayout(
        context: Context,
        label: String,
        gravity: Int?,
        width: Int,
        height: Int,
        imageView: ImageView?,
        frame: FrameLayout?,
        fillWidth: Boolean?
    ): AdContainerResult {
        val container = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                if (fillWidth == true) ViewGroup.LayoutParams.MATCH_PARENT else width,
                height
            )
            // Children are drawn in the order added, so the label added afterwards sits on top of
            // the image and frame.
            imageView?.let { addView(it) }
            frame?.let { addView(it) }
        }
        val labelView = createLabel(context, label, gravity)
        container.addView(labelView)
        return AdContainerResult(container, labelView)
    }

    fun createLabel(context: Context, label: String, gravity: Int?): TextView {
        return TextView(context).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 14f
            setBackgroundColor(Color.parseColor("#66808080"))
            setPadding(5, 5, 5, 5)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                when (gravity) {
                    // Both null and CENTER fall back to the top-start corner; any other gravity is
                    // used as given.
                    null, Gravity.CENTER -> Gravity.TOP or Gravity.START
                    else -> gravity
                }
            ).apply { setMargins(5, 5, 5, 5) }
        }
    }

    fun getScaledScreenSize(widthScale: Float?, heightScale: Float?): Pair<Int, Int> {
        // System resources give the full display size in pixels, independent of any context; for
        // example, a width of 1080 with widthScale 0.8 gives 864. A null scale leaves that side
        // unscaled.
        val displayMetrics = Resources.getSystem().displayMetrics
        var width = displayMetrics.widthPixels
        var height = displayMetrics.heightPixels
        widthScale?.let { width = (width * it).toInt() }
        heightScale?.let { height = (height * it).toInt() }
        return width to height
    }

    fun updateCenteredItem(
        recyclerView: RecyclerView,
        playerController: PlayerController,
        layout: LinearLayout?
    ) {
        // For example, width 1000 gives center 500, and a child with left 350 and width 300 has
        // center 500 and distance 0. Strict < keeps the first child on ties.
        val center = recyclerView.width / 2
        var minDistance = Int.MAX_VALUE
        var newSelectedPosition = -1

        for (i in 0 until recyclerView.childCount) {
            if (recyclerView.childCount == 0) return
            val child = recyclerView.getChildAt(i)
            val childCenter = child.left + child.width / 2
            val distance = kotlin.math.abs(center - childCenter)
            if (distance < minDistance) {
                minDistance = distance
                newSelectedPosition = recyclerView.getChildAdapterPosition(child)
            }
        }

        // Pausing, recoloring and rebinding happen only when the centered child changes, so
        // repeated scroll callbacks with the same child do nothing.
        if (newSelectedPosition != selectedPosition) {
            (recyclerView.findViewHolderForAdapterPosition(selectedPosition) as? PdaCarouselVideoHolder)
                ?.playerView?.player?.playWhenReady = false

            selectedPosition = newSelectedPosition

            // Indicator i is matched to adapter position i, so the layout's children must be in
            // adapter order.
            for (i in 0 until layout!!.childCount) {
                val textView = layout.getChildAt(i) as? TextView
                textView?.setTextColor(if (i == selectedPosition) Color.WHITE else Color.GRAY)
            }

            bindVideoAt(recyclerView, selectedPosition, playerController)
        }
    }

    /**
     * A holder that is not laid out, or has no frame, skips playback; otherwise starting the video
     * is deferred with post on the frame.
     */
    fun bindVideoAt(recyclerView: RecyclerView, position: Int, playerController: PlayerController) {
        val holder =
            recyclerView.findViewHolderForAdapterPosition(position) as? PdaCarouselVideoHolder
        val frame = holder?.frame
        if (holder != null && frame != null) {
            frame.post { playOnlyHolderVideo(holder, playerController) }
        }
    }
}
