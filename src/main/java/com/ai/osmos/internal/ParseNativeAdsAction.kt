/*
 * Turns an ad response body into NativeAd objects and shapes them by format. Each element of the
 * top-level products array is read field by field into a NativeAd carrying the given cliUbid. The
 * list is staged under native_ads in an ordered map. The format branch then takes either the first
 * ad or all of them under the single key ad.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.enums.NativeAdFormat
import org.json.JSONObject

internal class ParseNativeAdsAction(
    private val response: String,
    private val cliUbid: String,
    private val format: NativeAdFormat,
) : () -> Map<String, Any> {

    /**
     * A body that is not JSON throws; any later parse error is swallowed and yields an empty map.
     */
    override fun invoke(): Map<String, Any> {
        val parsed = LinkedHashMap<String, List<NativeAd>>()
        // Parsed here, outside the try, only so a malformed body reaches the caller; this object
        // is discarded and the body is parsed again below.
        JSONObject(response)
        try {
            // A missing products key gives null, so nothing is staged and both formats return an
            // empty map.
            val products = JSONObject(response).optJSONArray("products")
            if (products != null) {
                val ads = ArrayList<NativeAd>()
                for (i in 0 until products.length()) {
                    // An element that is not an object throws here; the catch then drops every ad
                    // read so far, since nothing is staged until the loop ends.
                    val item = products.getJSONObject(i)
                    // An absent client_id or mrp falls back to 0 or 0.0 rather than null.
                    val clientId = item.optLong("client_id", 0L)
                    val name = AdResponseParser.readString(item, "name")
                    val mrp = item.optDouble("mrp", 0.0).toFloat()
                    val skuId = AdResponseParser.readString(item, "skuId")
                    val productUrl = AdResponseParser.readString(item, "productUrl")
                    // These optional text fields pass null as the fallback, so an absent key
                    // leaves the field null.
                    val storeId = item.optString("store_id", null)
                    val imageUrl = item.optString("imageUrl", null)
                    val videoUrl = item.optString("videoUrl", null)
                    // A missing sale price is read as NaN and kept as null.
                    val rawSalePrice = item.optDouble("salePrice", Double.NaN)
                    val salePrice = if (rawSalePrice.isNaN()) null else rawSalePrice.toFloat()
                    val sellerId = item.optString("sellerId", null)
                    val itemGroupId = item.optString("itemGroupId", null)
                    val brand = item.optString("brand", null)
                    val description = item.optString("description", null)
                    val customLabel0 = item.optString("customLabel0", null)
                    val customLabel1 = item.optString("customLabel1", null)
                    val customLabel2 = item.optString("customLabel2", null)
                    val customLabel3 = item.optString("customLabel3", null)
                    val customLabel4 = item.optString("customLabel4", null)
                    val uclid = item.optString("uclid", null)
                    val categoryL1 = item.optString("categoryL1", null)
                    val categoryL2 = item.optString("categoryL2", null)
                    val categoryL3 = item.optString("categoryL3", null)
                    val crt = AdResponseParser.readString(item, "crt")
                    ads.add(
                        NativeAd(
                            clientId, skuId, name, mrp, productUrl, storeId, imageUrl, videoUrl, salePrice,
                            sellerId, itemGroupId, brand, description, customLabel0, customLabel1,
                            customLabel2, customLabel3, customLabel4, uclid, categoryL1, categoryL2,
                            categoryL3, cliUbid = cliUbid, crt = crt
                        )
                    )
                }
                // An empty products array still stages an empty list, which both branches below
                // turn into an empty map.
                parsed["native_ads"] = ads
            }
        } catch (e: Exception) {
        }
        // NativeAd returns only the first product under "ad"; NativeCarouselAd returns every product as a
        // list under the same key. Both return an empty map when there are no products.
        return when (format) {
            NativeAdFormat.NativeAd -> {
                // For products [A, B] this gives {ad: A}, and B is dropped.
                val ad = parsed.values.firstOrNull()?.firstOrNull()
                if (ad != null) mapOf("ad" to ad) else emptyMap()
            }
            NativeAdFormat.NativeCarouselAd -> {
                // The same input gives {ad: [A, B]}, in array order.
                val ads = parsed.values.flatten()
                if (ads.isNotEmpty()) mapOf("ad" to ads) else emptyMap()
            }
        }
    }
}
