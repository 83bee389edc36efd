/*
 * Turns an ad server JSON body into the ad map that a display format expects. It walks each
 * placement under "ads", picks an AdType for each ad from its elements and hands the ad JSON to
 * the matching AdResponseParser method. The results are collected per placement id. The display
 * format then takes either the first ad or all ads and returns them under the key "ad"; an empty
 * map means no usable ad.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.enums.DisplayAdFormat
import org.json.JSONObject

internal class AdResponseMapper(
    private val response: String,
    private val cliUbid: String,
    private val displayAdFormat: DisplayAdFormat
) : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> {
        // Keyed by placement id, in the order the keys were read. It is filled inside the try, so
        // whatever was stored before a failure is still returned.
        val placements = mutableMapOf<String, List<AdConfig>>()
        // A body that is not JSON is no ad response: it throws here, before the try, so the caller reports it.
        JSONObject(response)
        try {
            val json = JSONObject(response)

            val adsJsonObject = json.optJSONObject("ads")
            if (adsJsonObject != null) {
                val placementIds = adsJsonObject.keys()
                while (placementIds.hasNext()) {
                    val placementId = placementIds.next()
                    // A placement whose value is not an array throws here, which ends the parse
                    // for every placement not yet read.
                    val placementJsonArray = adsJsonObject.getJSONArray(placementId)
                    val ads = mutableListOf<AdConfig>()
                    for (i in 0 until placementJsonArray.length()) {
                        val apiAdJson = placementJsonArray.getJSONObject(i)

                        // Ads without an elements object are skipped.
                        val elementsObj = apiAdJson.optJSONObject("elements")
                        if (elementsObj != null) {
                            // An elements object without a type is treated as an image ad.
                            val elementTypeStr = elementsObj.optString("type", "IMAGE")

                            var elementType = AdType.parseAdType(elementTypeStr)
                            // Later checks overwrite earlier ones, so their order sets the
                            // priority: product_list beats multi-ad, which beats carousel_cards,
                            // which beats the type field. For example, two image ads in one
                            // placement both become MULTI_AD.
                            if (elementsObj.has("carousel_cards")) {
                                elementType = AdType.parseAdType("CAROUSEL")
                            }
                            
                            // Check if it's a Multi-Ad (more than one ad for the placement)
                            if (placementJsonArray.length() > 1) {
                                elementType = AdType.parseAdType("MULTI_AD")
                            }

                            if (elementsObj.has("product_list")) {
                                elementType = AdType.parseAdType("PDA_AD")
                            }

                            // NATIVE_AD and UNKNOWN produce no ad here and are skipped. A multi-ad
                            // placement gives one MultiAd per ad.
                            val ad = when (elementType) {
                                AdType.IMAGE -> {
                                    AdResponseParser.parseSingleImageAd(apiAdJson, cliUbid)
                                }
                                AdType.VIDEO -> {
                                    AdResponseParser.parseVideoAd(apiAdJson, cliUbid)
                                }
                                AdType.CAROUSEL -> {
                                    AdResponseParser.parseCarouselNativeAd(apiAdJson, cliUbid)
                                }
                                AdType.MULTI_AD -> {
                                    AdResponseParser.parseMultiAd(apiAdJson, cliUbid)
                                }
                                AdType.NATIVE_AD -> {
                                    null
                                }
                                AdType.PDA_AD -> {
                                    AdResponseParser.parseProductListAd(apiAdJson, cliUbid)
                                }
                                AdType.UNKNOWN -> {
                                    null
                                }
                            }
                            if (ad != null) {
                                ads.add(ad)
                            }
                        }
                    }
                    // A placement is stored even when none of its ads parsed, as an empty list.
                    placements[placementId] = ads
                }
            }
        } catch (e: Exception) {
        }

        return when (displayAdFormat) {
            DisplayAdFormat.Banner, DisplayAdFormat.PDA, DisplayAdFormat.Carousel -> {
                // Only the first placement's list is looked at, so if that list is empty the
                // result is empty even when later placements hold ads.
                val ad = placements.values.firstOrNull()?.firstOrNull()
                if (ad != null) mapOf("ad" to ad) else emptyMap()
            }

            DisplayAdFormat.MultiAdCarousel -> {
                // MultiAdCarousel merges the ads of all placements into one list.
                val allAds = placements.values.flatten()
                if (allAds.isNotEmpty()) mapOf("ad" to allAds) else emptyMap()
            }
        }
    }
}
