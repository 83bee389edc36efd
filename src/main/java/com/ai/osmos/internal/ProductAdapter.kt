/*
 * A RecyclerView adapter that shows each ProductItem as a native ad view inside a FrameLayout
 * cell. Binding converts the item to a NativeAd and picks a horizontal or vertical view from
 * nativeAdViewFactory based on the custom style's pdaProductStyle. It also wires a click that
 * hands a map of the ad to onItemClickListener and asks pdaViewFactory to track an impression once
 * the cell is drawn. The load listener fires once, when position 0 is first bound. Unsupported
 * styles and binding errors are reported through pdaViewFactory with PARSING_ERROR instead of
 * being thrown.
 */
package com.ai.osmos.internal

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.PDAProductStyle
import com.ai.osmos.ads.views.style.PDAAdCustomStyle

internal class ProductAdapter(
    private val pdaViewFactory: PdaAdViewFactory,
    private val context: Context,
    private val pdaAdData: PdaAd,
    private val productList: ArrayList<ProductItem>,
    private val adCustomStyle: PDAAdCustomStyle?,
    private val nativeAdViewFactory: NativeAdViewFactory,
    private val onItemClickListener: ((Map<String, Any?>) -> Unit)?,
    private val onLoadedListener: ((Map<String, Any?>, String) -> Unit)?
) : RecyclerView.Adapter<ProductItemHolder>() {

    /**
     * Cleared on the first bind of position 0, so onLoadedListener runs at most once per adapter
     * even when position 0 is rebound after scrolling back.
     */
    private var firstBindPending = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductItemHolder {
        // A 5 dp margin converted to pixels, so at density 2 it is 10 px.
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.resources?.displayMetrics).toInt()
        // Each cell is half the screen width, so a 1080 px screen gives 540 px cells. Only the
        // left, right and top margins are set.
        val params = RecyclerView.LayoutParams(
            context.resources.displayMetrics.widthPixels / 2,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            leftMargin = margin
            rightMargin = margin
            topMargin = margin
        }
        return ProductItemHolder(FrameLayout(context).apply { layoutParams = params })
    }

    override fun onBindViewHolder(holder: ProductItemHolder, position: Int) {
        try {
            val adData = productList[position].toProductAd()
            val productView = when (adCustomStyle?.pdaProductStyle) {
                // Matching one of the style constants means adCustomStyle is non-null here.
                // Missing width or height values fall back to 200.
                PDAProductStyle.DEFAULT_HORIZONTAL -> nativeAdViewFactory.createTypedHorizontalAdView(
                    context, adData,
                    adCustomStyle.nativeAdLayoutType, adCustomStyle.nativeAdWidth ?: 200,
                    adCustomStyle.nativeAdHeight ?: 200, adCustomStyle.nativeStyle, adCustomStyle.ctaButton,
                )

                PDAProductStyle.DEFAULT_VERTICAL -> nativeAdViewFactory.createTypedVerticalAdView(
                    context, adData,
                    adCustomStyle.nativeAdLayoutType, adCustomStyle.nativeAdWidth ?: 200,
                    adCustomStyle.nativeAdHeight ?: 200, adCustomStyle.nativeStyle, adCustomStyle.ctaButton,
                )

                // The custom style and every other case, including a null adCustomStyle, put an
                // empty View in the cell after the error is reported.
                PDAProductStyle.CUSTOM_HORIZONTAL -> {
                    pdaViewFactory.reportError("Custom PDA product style not implemented", ErrorCode.PARSING_ERROR, null)
                    View(context)
                }

                else -> {
                    pdaViewFactory.reportError("PDA product style not specified", ErrorCode.PARSING_ERROR, null)
                    View(context)
                }
            }

            productView.setOnClickListener { onProductClick(adData, it) }
            (productView.parent as? ViewGroup)?.removeView(productView)
            // A recycled cell still holds the previous product and any divider, so all of it is
            // removed before the new view is added.
            holder.container.run { removeAllViews(); addView(productView) }

            // Thin separator shown between products in a vertical list
            val dividerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources?.displayMetrics).toInt()
            val topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.resources?.displayMetrics).toInt()
            val bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources?.displayMetrics).toInt()
            val divider = View(context).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight).apply {
                    this.topMargin = topMargin
                    this.bottomMargin = bottomMargin
                }
                setBackgroundColor(Color.LTGRAY)
            }
            // A divider is added only when the style scrolls vertically and the item is not the
            // first one.
            adCustomStyle?.let { style ->
                if (style.productScrollDirection == RecyclerView.VERTICAL) {
                    if (position != 0 && position != productList.size) {
                        holder.container.addView(divider)
                    }
                }
            }

            // The impression is sent under the product's uclid and the ad's cliUbid; a null
            // cliUbid is passed on as an empty string.
            pdaViewFactory.trackImpressionWhenDrawn(holder.container, adData, pdaAdData.cliUbid ?: "")

            // Both checks are needed: the flag stops repeat calls, and the position check ties the
            // callback to the first item.
            if (firstBindPending && position == 0) {
                firstBindPending = false
                // The listener gets a map of the whole PdaAd, not of the bound product, and a null
                // cliUbid is passed on as an empty string.
                onLoadedListener?.invoke(AdMappers.productListAdToMap(pdaAdData), pdaAdData.cliUbid ?: "")
            }

        } catch (e: Exception) {
            // The error is reported and binding stops, so the cell can be left with only part of
            // its content.
            val message = "Error binding product item at position $position: ${e.message}"
            pdaViewFactory.reportError(message, ErrorCode.PARSING_ERROR, e)
        }
    }

    /**
     * The click map is built from the converted NativeAd, so it carries a null clientId and an
     * empty crt.
     */
    private fun onProductClick(productAd: NativeAd, view: View) {
        onItemClickListener?.invoke(AdMappers.adItemToMap(productAd))
    }

    /**
     * Copies fields one-to-one. clientId is always null and crt is always empty.
     */
    private fun ProductItem.toProductAd() : NativeAd {
        return NativeAd(
            clientId = null,
            skuId = skuId,
            name = name,
            mrp = mrp,
            productUrl = productUrl,
            storeId = storeId,
            imageUrl = imageUrl,
            videoUrl = videoUrl,
            salePrice = salePrice,
            sellerId = sellerId,
            itemGroupId = itemGroupId,
            brand = brand,
            description = description,
            customLabel0 = customLabel0,
            customLabel1 = customLabel1,
            customLabel2 = customLabel2,
            customLabel3 = customLabel3,
            customLabel4 = customLabel4,
            uclid = uclid,
            categoryL1 = categoryL1,
            categoryL2 = categoryL2,
            categoryL3 = categoryL3,
            cliUbid = cliUbid,
            crt = "",
        )
    }

    override fun getItemCount(): Int = productList.size
}
