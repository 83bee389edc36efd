package com.ai.osmos.internal

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import java.util.Locale

/**
 * Plain Android views for the fields of a native product card. NativeAdViewFactory lays them out;
 * a style that is null, or a style field that is null, keeps the default look. A field the
 * product does not carry gives a GONE view, so it takes no space in the card.
 *
 * Field sources: title = name, description = brand and description, delivery = customLabel0,
 * rating = customLabel1, membership = customLabel2, price = salePrice and mrp.
 */
class NativeAdViews {

    companion object {
        private const val DEFAULT_CTA_TEXT = "Shop now"

        /**
         * The overlay layer drawn over the card. The host's overlay view, when given, sits in its
         * top-end corner; a view still attached elsewhere is moved here.
         */
        @JvmStatic
        fun buildOverlayLayout(
            context: Context,
            customStyle: NativeAdCustomStyle?,
            overlayView: View?
        ): RelativeLayout {
            val layout = RelativeLayout(context)
            layout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            overlayView?.let { view ->
                detach(view)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                val margin = PlayerViewHelper.dpToPx(context, 8)
                params.setMargins(margin, margin, margin, margin)
                layout.addView(view, params)
            }
            return layout
        }

        /** The product name, bold, at most two lines. */
        @JvmStatic
        fun createTitleView(
            context: Context,
            adData: NativeAd,
            customStyle: NativeAdCustomStyle?
        ): TextView {
            val view = createTextView(
                context,
                adData.name,
                customStyle?.titleTextColor ?: Color.BLACK,
                customStyle?.titleTextSize ?: 16f
            )
            view.setTypeface(view.typeface, Typeface.BOLD)
            view.maxLines = 2
            return view
        }

        /** The brand on its own line, then the description, at most three lines. */
        @JvmStatic
        fun createDescriptionView(
            context: Context,
            adData: NativeAd,
            customStyle: NativeAdCustomStyle?
        ): TextView {
            val text = listOfNotNull(adData.brand, adData.description)
                .filter { it.isNotBlank() }
                .joinToString("\n")
            val view = createTextView(
                context,
                text,
                customStyle?.descriptionTextColor ?: Color.DKGRAY,
                customStyle?.descriptionTextSize ?: 13f
            )
            view.maxLines = 3
            return view
        }

        /** The delivery line the advertiser puts in customLabel0. */
        @JvmStatic
        fun createDeliveryView(
            context: Context,
            adData: NativeAd,
            customStyle: NativeAdCustomStyle?
        ): TextView {
            return createTextView(
                context,
                adData.customLabel0,
                customStyle?.deliveryTextColor ?: Color.DKGRAY,
                12f
            )
        }

        /**
         * The sale price, followed by the mrp struck through when the sale price is lower. Without
         * a sale price the mrp alone is shown.
         */
        @JvmStatic
        fun createPriceView(
            context: Context,
            adData: NativeAd,
            customStyle: NativeAdCustomStyle?
        ): View {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val salePrice = adData.salePrice
            val price = createTextView(
                context,
                formatPrice(salePrice ?: adData.mrp),
                customStyle?.priceTextColor ?: Color.BLACK,
                customStyle?.priceTextSize ?: 15f
            )
            price.setTypeface(price.typeface, Typeface.BOLD)
            row.addView(price)
            if (salePrice != null && salePrice < adData.mrp) {
                val mrp = createTextView(
                    context,
                    formatPrice(adData.mrp),
                    customStyle?.originalPriceTextColor ?: Color.GRAY,
                    13f
                )
                mrp.paintFlags = mrp.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                (mrp.layoutParams as LinearLayout.LayoutParams).marginStart =
                    PlayerViewHelper.dpToPx(context, 8)
                row.addView(mrp)
            }
            return row
        }

        /** The rating text the advertiser puts in customLabel1. */
        @JvmStatic
        fun createRatingView(
            context: Context,
            adData: NativeAd,
            customStyle: NativeAdCustomStyle?
        ): View {
            return createTextView(
                context,
                adData.customLabel1,
                customStyle?.ratingTextColor ?: Color.DKGRAY,
                12f
            )
        }

        /** The membership line the advertiser puts in customLabel2. */
        @JvmStatic
        fun createMembershipView(
            context: Context,
            adData: NativeAd,
            customStyle: NativeAdCustomStyle?
        ): TextView {
            return createTextView(
                context,
                adData.customLabel2,
                customStyle?.membershipTextColor ?: Color.DKGRAY,
                12f
            )
        }

        /**
         * Adds the call to action below the fields: the host's view when given (moved here if it
         * is attached elsewhere), else, when [showDefaultCta] is true, a plain label styled as a
         * button. The default one is not clickable, so a tap on it reaches the card's listener.
         */
        @JvmStatic
        fun attachCallToAction(
            context: Context,
            adData: NativeAd,
            ctaView: View?,
            customStyle: NativeAdCustomStyle?,
            layout: LinearLayout,
            showDefaultCta: Boolean
        ) {
            if (ctaView != null) {
                detach(ctaView)
                layout.addView(ctaView)
                return
            }
            if (!showDefaultCta) return
            val button = createTextView(
                context,
                customStyle?.ctaText ?: DEFAULT_CTA_TEXT,
                customStyle?.ctaTextColor ?: Color.WHITE,
                14f
            )
            button.gravity = Gravity.CENTER
            val padding = PlayerViewHelper.dpToPx(context, 8)
            button.setPadding(padding, padding, padding, padding)
            button.background = GradientDrawable().apply {
                cornerRadius = PlayerViewHelper.dpToPx(context, 4).toFloat()
                setColor(customStyle?.ctaBackgroundColor ?: Color.BLACK)
            }
            button.contentDescription = adData.name
            val params = button.layoutParams as LinearLayout.LayoutParams
            params.width = LinearLayout.LayoutParams.MATCH_PARENT
            params.topMargin = PlayerViewHelper.dpToPx(context, 8)
            layout.addView(button)
        }

        /**
         * The ad label drawn over the card, as the other views draw it. No text gives a GONE view.
         */
        @JvmStatic
        fun createLabelView(context: Context, text: String?, gravity: Int?): View {
            if (text.isNullOrEmpty()) {
                return View(context).apply { visibility = View.GONE }
            }
            return PlayerViewHelper.createLabel(context, text, gravity)
        }

        private fun createTextView(
            context: Context,
            text: String?,
            color: Int,
            sizeSp: Float
        ): TextView {
            val view = TextView(context)
            view.text = text ?: ""
            view.setTextColor(color)
            view.textSize = sizeSp
            view.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            if (text.isNullOrBlank()) view.visibility = View.GONE
            return view
        }

        private fun formatPrice(value: Float): String = String.format(Locale.US, "%.2f", value)

        private fun detach(view: View) {
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }
}
