/*
 * Turns ad JSON objects from a server response into typed ad models. Each public parse method
 * reads the shared top-level fields from the ad object and hands its "elements" object to private
 * helpers that collect landing products, third-party impression and click trackers, and
 * verification scripts. The object keeps no state, and every call builds new lists, so the methods
 * can be called in any order. Missing optional keys become empty strings, zeros, nulls or empty
 * collections. Some required keys, chiefly in the product-list path, make org.json throw
 * JSONException instead.
 */
package com.ai.osmos.internal

import org.json.JSONArray
import org.json.JSONObject

internal object AdResponseParser {
    /**
     * The has() check comes first, so a missing key gives "" rather than anything optString would
     * produce by itself.
     */
    private fun JSONObject.optStringOrEmpty(key: String): String = if (has(key)) optString(key, "") else ""

    /**
     * Same pattern for numbers: a missing key gives 0. For example, "width" missing gives 0 and
     * "width": 300 gives 300.
     */
    private fun JSONObject.optIntField(key: String): Int = if (has(key)) optInt(key, 0) else 0

    /**
     * Reads a text field for the native parser, with the same defaults: a missing key gives "".
     */
    fun readString(obj: JSONObject, key: String): String = obj.optStringOrEmpty(key)

    // Optional fields carry the literal "NULL" when absent; those become null.
    private fun parseLandingProducts(data: JSONObject): ArrayList<LandingProductList> {
        // also() fills the list and then returns it, so a missing "landing_product_list" gives an
        // empty list, never null.
        return ArrayList<LandingProductList>().also { products ->
            if (data.has("landing_product_list")) {
                // getJSONArray throws if the key holds something other than an array, and the
                // exception goes up to the caller.
                val array = data.getJSONArray("landing_product_list")
                val count = array.length()
                for (idx in 0 until count) {
                    // getJSONObject throws on a non-object entry, so one malformed product stops
                    // the whole ad from parsing rather than being skipped.
                    val obj = array.getJSONObject(idx)
                    // Arguments are positional and must match the LandingProductList constructor
                    // order. skuId, name and productUrl are not filtered, so for them the literal
                    // "NULL" stays as text.
                    val item = LandingProductList(
                        obj.optString("skuId"),
                        obj.optString("uclid").takeIf { it != "NULL" },
                        obj.optString("store_id").takeIf { it != "NULL" },
                        obj.optString("sellerId").takeIf { it != "NULL" },
                        obj.optString("itemGroupId").takeIf { it != "NULL" },
                        obj.optString("name"),
                        obj.optString("brand").takeIf { it != "NULL" },
                        obj.optString("description").takeIf { it != "NULL" },
                        obj.optString("customLabel0").takeIf { it != "NULL" },
                        obj.optString("customLabel1").takeIf { it != "NULL" },
                        obj.optString("customLabel2").takeIf { it != "NULL" },
                        obj.optString("customLabel3").takeIf { it != "NULL" },
                        obj.optString("customLabel4").takeIf { it != "NULL" },
                        obj.optDouble("mrp").toFloat(),
                        obj.optDouble("salePrice").toFloat(),
                        obj.optString("imageUrl").takeIf { it != "NULL" },
                        obj.optString("videoUrl").takeIf { it != "NULL" },
                        obj.optString("productUrl"),
                        obj.optString("categoryL1").takeIf { it != "NULL" },
                        obj.optString("categoryL2").takeIf { it != "NULL" },
                        obj.optString("categoryL3").takeIf { it != "NULL" }
                    )
                    products.add(item)
                }
            }
        }
    }

    /**
     * Returns an empty array, never null, when the key is missing or holds something other than an
     * array.
     */
    private fun parseImpressionTrackers(data: JSONObject): Array<TPElement> {
        if (!data.has("thirdPartyImpressionTrackers")) return emptyArray()
        val trackers = data.optJSONArray("thirdPartyImpressionTrackers") ?: return emptyArray()
        val out = ArrayList<TPElement>()
        for (i in 0 until trackers.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the JSON
            // array, for example 3 entries with one string in them give 2 trackers.
            val tracker = trackers.optJSONObject(i) ?: continue
            out.add(
                TPElement(
                    tracker.optString("type"),
                    tracker.optString("vendor"),
                    tracker.optString("value")
                )
            )
        }
        // Missing type, vendor or value inside a tracker become "" through optString.
        return out.toTypedArray()
    }

    /**
     * Same rules as the impression trackers, but read from "thirdPartyClickTrackers".
     */
    private fun parseClickTrackers(data: JSONObject): Array<TPElement> {
        if (!data.has("thirdPartyClickTrackers")) return emptyArray()
        val trackers = data.optJSONArray("thirdPartyClickTrackers") ?: return emptyArray()
        val out = ArrayList<TPElement>()
        for (i in 0 until trackers.length()) {
            val tracker = trackers.optJSONObject(i) ?: continue
            out.add(
                TPElement(
                    tracker.optString("type"),
                    tracker.optString("vendor"),
                    tracker.optString("value")
                )
            )
        }
        return out.toTypedArray()
    }

    /**
     * Callers see three outcomes: null when the key is absent, an empty list when the array is
     * empty, and a JSONException when the value is not an array of objects.
     */
    private fun parseVerificationScripts(data: JSONObject): ArrayList<VerificationScript>? {
        if (!data.has("omVerificationScripts")) return null
        val scripts = data.getJSONArray("omVerificationScripts")
        val out = ArrayList<VerificationScript>()
        for (idx in 0 until scripts.length()) {
            val entry = scripts.getJSONObject(idx)
            out.add(
                VerificationScript(
                    entry.optString("url", ""),
                    entry.optString("vendorKey", ""),
                    if (entry.has("parameters")) entry.getString("parameters").toString() else null
                )
            )
        }
        return out
    }

    /**
     * Returns null when "elements" is missing or "carousel_cards" is not an array. The top-level
     * fields are read from data, while the cards and trackers come from elements.
     */
    fun parseCarouselNativeAd(data: JSONObject, cliUbid: String): CarouselAd? {
        val elements = data.optJSONObject("elements") ?: return null
        val cardsJson = elements.optJSONArray("carousel_cards") ?: return null
        val verificationScripts = parseVerificationScripts(elements)
        val cards = ArrayList<CarouselAdElement>()
        for (idx in 0 until cardsJson.length()) {
            val card = cardsJson.optJSONObject(idx)
            val media = card?.optJSONObject("media")
            // Cards without an object value or a "media" object are dropped without error, so 4
            // cards with one lacking media give 3 elements.
            if (card != null && media != null) {
                val mediaEl = MediaElement(
                    media.optString("value"),
                    media.optInt("height"),
                    media.optInt("width"),
                    media.optString("type")
                )
                cards.add(CarouselAdElement(mediaEl, card.optString("destination_url")))
            }
        }
        // Unlike the image, video and multi parsers, landing products are not read here.
        val wrapper = CarouselAdElementsWrapper(
            cards,
            parseImpressionTrackers(elements),
            parseClickTrackers(elements),
            verificationScripts
        )
        // cliUbid is passed through unchanged from the caller. Missing top-level numbers become 0
        // and missing strings become "".
        return CarouselAd(
            data.optLong("client_id"),
            data.optString("au"),
            data.optInt("rank"),
            data.optString("click_tracking_url"),
            data.optString("impression_tracking_url"),
            data.optString("uclid"),
            data.optString("crt"),
            wrapper,
            cliUbid
        )
    }

    /**
     * Returns null only when "elements" is missing or not an object. All the helpers run against
     * elements before the dimensions are built.
     */
    fun parseSingleImageAd(data: JSONObject, cliUbid: String): ImageAd? {
        val elements = data.optJSONObject("elements") ?: return null
        val landingProducts = parseLandingProducts(elements)
        val impressionTrackers = parseImpressionTrackers(elements)
        val clickTrackers = parseClickTrackers(elements)
        val verificationScripts = parseVerificationScripts(elements)
        // The eighth argument, the video progress slot, is always null for a single image.
        // destination_url is null when missing rather than "".
        val dimensions = AdDimensions(
            elements.optStringOrEmpty("value"),
            elements.optIntField("height"),
            elements.optIntField("width"),
            elements.optStringOrEmpty("type"),
            elements.optString("destination_url", null),
            verificationScripts,
            landingProducts,
            null,
            if (elements.has("close_button_sec")) elements.getInt("close_button_sec") else null,
            impressionTrackers,
            clickTrackers,
        )
        // cliUbid is passed by name after the positional arguments.
        return ImageAd(
            data.optLong("client_id"),
            data.optString("au"),
            data.optInt("rank"),
            data.optString("click_tracking_url"),
            data.optString("impression_tracking_url"),
            data.optString("uclid"),
            data.optString("crt"),
            dimensions,
            cliUbid = cliUbid
        )
    }

    /**
     * Like the image parser, but it also fills the video progress slot from "video_progress_sec".
     * getInt throws if that key holds a value that cannot be read as a number.
     */
    fun parseVideoAd(data: JSONObject, cliUbid: String): VideoAd? {
        val elements = data.optJSONObject("elements") ?: return null
        val landingProducts = parseLandingProducts(elements)
        val impressionTrackers = parseImpressionTrackers(elements)
        val clickTrackers = parseClickTrackers(elements)
        val verificationScripts = parseVerificationScripts(elements)
        val dimensions = AdDimensions(
            elements.optStringOrEmpty("value"),
            elements.optIntField("height"),
            elements.optIntField("width"),
            elements.optStringOrEmpty("type"),
            elements.optString("destination_url", null),
            verificationScripts,
            landingProducts,
            if (elements.has("video_progress_sec")) elements.getInt("video_progress_sec") else null,
            if (elements.has("close_button_sec")) elements.getInt("close_button_sec") else null,
            impressionTrackers,
            clickTrackers,
        )
        return VideoAd(
            data.optLong("client_id"),
            data.optString("au"),
            data.optInt("rank"),
            data.optString("click_tracking_url"),
            data.optString("impression_tracking_url"),
            data.optString("uclid"),
            data.optString("crt"),
            dimensions,
            cliUbid = cliUbid
        )
    }

    /**
     * Its body matches parseVideoAd field for field and differs only in the MultiAd return type.
     */
    fun parseMultiAd(data: JSONObject, cliUbid: String): MultiAd? {
        val elements = data.optJSONObject("elements") ?: return null
        val landingProducts = parseLandingProducts(elements)
        val impressionTrackers = parseImpressionTrackers(elements)
        val clickTrackers = parseClickTrackers(elements)
        val verificationScripts = parseVerificationScripts(elements)
        val dimensions = AdDimensions(
            elements.optStringOrEmpty("value"),
            elements.optIntField("height"),
            elements.optIntField("width"),
            elements.optStringOrEmpty("type"),
            elements.optString("destination_url", null),
            verificationScripts,
            landingProducts,
            if (elements.has("video_progress_sec")) elements.getInt("video_progress_sec") else null,
            if (elements.has("close_button_sec")) elements.getInt("close_button_sec") else null,
            impressionTrackers,
            clickTrackers,
        )
        return MultiAd(
            data.optLong("client_id"),
            data.optString("au"),
            data.optInt("rank"),
            data.optString("click_tracking_url"),
            data.optString("impression_tracking_url"),
            data.optString("uclid"),
            data.optString("crt"),
            dimensions,
            cliUbid = cliUbid
        )
    }

    /**
     * The return type is not nullable: getJSONObject and getJSONArray throw when "elements" or
     * "product_list" is missing.
     */
    fun parseProductListAd(data: JSONObject, cliUbid: String): PdaAd {
        val elements = data.getJSONObject("elements")
        val productList = elements.getJSONArray("product_list")
        // Media is optional here. Inside it, missing fields default to 0 or "".
        val media = if (elements.has("media")) {
            val mediaObj = elements.getJSONObject("media")
            PDAMediaElement(
                mediaObj.optInt("width", 0),
                mediaObj.optInt("height", 0),
                mediaObj.optString("type", ""),
                mediaObj.optString("value", "")
            )
        } else null
        val products = ArrayList<ProductItem>()
        for (idx in 0 until productList.length()) {
            // A non-object product entry throws, which aborts the whole ad.
            val product = productList.getJSONObject(idx)
            // Unlike landing products, a missing salePrice becomes null rather than the NaN that
            // optDouble gives. A missing mrp still comes out as NaN. Optional strings use a null
            // fallback, and sellerClientId defaults to 0.
            products.add(
                ProductItem(
                    product.optString("skuId"),
                    product.optString("name"),
                    product.optDouble("mrp").toFloat(),
                    product.optString("store_id"),
                    product.optString("productUrl"),
                    product.optString("imageUrl", null),
                    product.optString("videoUrl", null),
                    if (product.has("salePrice")) product.optDouble("salePrice").toFloat() else null,
                    product.optString("sellerId", null),
                    product.optString("itemGroupId", null),
                    product.optString("brand", null),
                    product.optString("description", null),
                    product.optString("customLabel0", null),
                    product.optString("customLabel1", null),
                    product.optString("customLabel2", null),
                    product.optString("customLabel3", null),
                    product.optString("customLabel4", null),
                    product.optString("categoryL1", null),
                    product.optString("categoryL2", null),
                    product.optString("categoryL3", null),
                    product.optLong("sellerClientId"),
                    product.optString("uclid"),
                    product.optInt("rank"),
                    cliUbid
                )
            )
        }
        val carousel = ArrayList<CarouselAdElement>()
        if (elements.has("carousel_cards")) {
            // Unlike parseCarouselNativeAd, a card without "media" throws here instead of being
            // skipped.
            val cards = elements.getJSONArray("carousel_cards")
            for (idx in 0 until cards.length()) {
                val card = cards.getJSONObject(idx)
                val mediaObj = card.getJSONObject("media")
                val mediaElement = MediaElement(
                    mediaObj.optString("value"),
                    mediaObj.optInt("height"),
                    mediaObj.optInt("width"),
                    mediaObj.optString("type")
                )
                carousel.add(CarouselAdElement(mediaElement, card.optString("destination_url")))
            }
        }
        // Width and height are read as strings, so a JSON 320 becomes "320", and a missing key
        // becomes "".
        val adElement = PDAAdElement(
            media,
            elements.optStringOrEmpty("width"),
            elements.optStringOrEmpty("height"),
            elements.optStringOrEmpty("destination_url"),
            products,
            carousel,
            parseImpressionTrackers(elements),
            parseClickTrackers(elements)
        )
        // PdaAd takes the element before crt, unlike the other ad constructors.
        return PdaAd(
            data.optLong("client_id"),
            data.optString("au"),
            data.optInt("rank"),
            data.optString("click_tracking_url"),
            data.optString("impression_tracking_url"),
            data.optString("uclid"),
            adElement,
            data.optString("crt"),
            cliUbid = cliUbid
        )
    }

}
