/*
 * Flattens ad model objects into string-keyed maps. adItemToMap handles AdConfig subtypes by type
 * checks and productListAdToMap handles PdaAd. Both hand nested carousel cards to
 * carouselCardToMap, and adItemToMap also uses elementToMap for the elements object. The object
 * holds no state, so its functions can be called in any order.
 */
package com.ai.osmos.internal

internal object AdMappers {

    /**
     * Null field values are kept as entries here. When this map is nested under "elements" in
     * adItemToMap, the null pruning there does not reach into it.
     */
    fun elementToMap(element: AdDimensions): Map<String, Any?> = mapOf(
        "value" to element.value,
        "height" to element.height,
        "width" to element.width,
        "type" to element.type,
        "destination_url" to element.destinationUrl,
        "landing_product_list" to element.landingProductList,
        "video_progress_sec" to element.videoProgressSec,
        "close_button_sec" to element.closeButtonSec,
    )

    /**
     * The subtypes share no base class for these fields, so each key is read per type. A
     * subtype not listed yields null for that key, and null keys are then dropped.
     */
    fun adItemToMap(ad: AdConfig): LinkedHashMap<String, Any?> {
        // The first four keys depend on the subtype, so a NativeAd gets only uclid of them; its
        // client_id, au and rank come out null and are pruned at the end. The last four keys are
        // read from AdConfig itself for every ad.
        val base = mutableMapOf<String, Any?>(
            "client_id" to when (ad) {
                is ImageAd -> ad.clientId
                is VideoAd -> ad.clientId
                is CarouselAd -> ad.clientId
                is MultiAd -> ad.clientId
                else -> null
            },
            "au" to when (ad) {
                is ImageAd -> ad.au
                is VideoAd -> ad.au
                is CarouselAd -> ad.au
                is MultiAd -> ad.au
                else -> null
            },
            "rank" to when (ad) {
                is ImageAd -> ad.rank
                is VideoAd -> ad.rank
                is CarouselAd -> ad.rank
                is MultiAd -> ad.rank
                else -> null
            },
            "uclid" to when (ad) {
                is ImageAd -> ad.uclid
                is VideoAd -> ad.uclid
                is CarouselAd -> ad.uclid
                is MultiAd -> ad.uclid
                is NativeAd -> ad.uclid
                else -> null
            },
            "crt" to ad.name,
            "cli_ubid" to ad.id,
            "adMetadata" to ad.params,
            "elementsType" to ad.type.name,
        )

        // Type-specific entries are added after the shared ones, so they follow them in the
        // result's order. A subtype matched by none of these branches adds nothing, and CarouselAd
        // puts its cards under carousel_cards instead of elements.
        when (ad) {
            is ImageAd -> base["elements"] = elementToMap(ad.elements)
            is VideoAd -> base["elements"] = elementToMap(ad.elements)
            is MultiAd -> base["elements"] = elementToMap(ad.elements)
            is CarouselAd -> base["carousel_cards"] = ad.elements.carouselCards.map {
                // An empty card list maps to an empty list, which is not null and so stays in the
                // result.
                carouselCardToMap(it)
            }
            is NativeAd -> {
                // NativeAd product fields use camelCase keys, unlike the snake_case keys of
                // productListAdToMap, and name is written here as well as under crt.
                base["name"] = ad.name
                base["mrp"] = ad.mrp
                base["skuId"] = ad.skuId
                base["productUrl"] = ad.productUrl
                base["storeId"] = ad.storeId
                base["imageUrl"] = ad.imageUrl
                base["videoUrl"] = ad.videoUrl
                base["salePrice"] = ad.salePrice
                base["sellerId"] = ad.sellerId
                base["itemGroupId"] = ad.itemGroupId
                base["brand"] = ad.brand
                base["description"] = ad.description
                base["customLabel0"] = ad.customLabel0
                base["customLabel1"] = ad.customLabel1
                base["customLabel2"] = ad.customLabel2
                base["customLabel3"] = ad.customLabel3
                base["customLabel4"] = ad.customLabel4
                base["categoryL1"] = ad.categoryL1
                base["categoryL2"] = ad.categoryL2
                base["categoryL3"] = ad.categoryL3
            }
        }

        // Entries without a value are left out of the result.
        return LinkedHashMap(base).apply {
            // Only top-level entries are pruned, and the LinkedHashMap copy keeps insertion order.
            // For example, a NativeAd with a null videoUrl comes out without that key, while every
            // other key keeps its place.
            entries.removeAll { it.value == null }
        }
    }

    /**
     * Unlike adItemToMap, null top-level values stay in this map and only each product map is
     * pruned of nulls. cli_ubid falls back to an empty string, so it is never null.
     */
    internal fun productListAdToMap(pdaAd: PdaAd): Map<String, Any?> {
        val base = mutableMapOf<String, Any?>(
            "client_id" to pdaAd.clientId,
            "au" to pdaAd.au,
            "rank" to pdaAd.rank,
            "click_tracking_url" to pdaAd.clickTrackingUrl,
            "impression_tracking_url" to pdaAd.impressionTrackingUrl,
            "uclid" to pdaAd.uclid,
            "crt" to pdaAd.crt,
            "cli_ubid" to (pdaAd.cliUbid ?: ""),
            "elementsType" to pdaAd.type.name,
            "product_list" to pdaAd.elements.productList.map { product ->
                LinkedHashMap(mutableMapOf(
                    "sku_id" to product.skuId,
                    "name" to product.name,
                    "mrp" to product.mrp,
                    "store_id" to product.storeId,
                    "product_url" to product.productUrl,
                    "image_url" to product.imageUrl,
                    "video_url" to product.videoUrl,
                    "sale_price" to product.salePrice,
                    "seller_id" to product.sellerId,
                    "item_group_id" to product.itemGroupId,
                    "brand" to product.brand,
                    "description" to product.description,
                    "custom_label_0" to product.customLabel0,
                    "custom_label_1" to product.customLabel1,
                    "custom_label_2" to product.customLabel2,
                    "custom_label_3" to product.customLabel3,
                    "custom_label_4" to product.customLabel4,
                    "category_l1" to product.categoryL1,
                    "category_l2" to product.categoryL2,
                    "category_l3" to product.categoryL3,
                    "seller_client_id" to product.sellerClientId,
                    "uclid" to product.uclid,
                    "rank" to product.rank,
                    "cli_ubid" to product.cliUbid,
                )).apply { entries.removeAll { it.value == null } }
            }
        )

        val elements = pdaAd.elements
        // Optional element fields are added only when present, so an absent one leaves no key
        // rather than a null entry.
        elements.destinationUrl?.let { base["destination_url"] = it }
        elements.width?.let { base["width"] = it }
        elements.height?.let { base["height"] = it }
        // The media map itself keeps a null type, value, width or height.
        elements.media?.let { m ->
            base["media"] = mapOf(
                "type" to m.type,
                "value" to m.value,
                "width" to m.width,
                "height" to m.height,
            )
        }
        // carousel_cards is always set, as an empty list when there are no cards.
        base["carousel_cards"] = elements.carouselCards.map { card ->
            carouselCardToMap(card)
        }
        // Tracker lists are added only when non-null, and each tracker becomes a three-key map of
        // type, vendor and value.
        elements.thirdPartyImpressionTrackers?.let { trackers ->
            base["third_party_impression_trackers"] = trackers.map { t ->
                mapOf("type" to t.type, "vendor" to t.vendor, "value" to t.value)
            }
        }
        elements.thirdPartyClickTrackers?.let { trackers ->
            base["third_party_click_trackers"] = trackers.map { t ->
                mapOf("type" to t.type, "vendor" to t.vendor, "value" to t.value)
            }
        }

        return base
    }

    /**
     * Reads card.media directly, so every card yields a nested four-key media map, and
     * destination_url is kept even when null.
     */
    fun carouselCardToMap(card: CarouselAdElement): Map<String, Any?> = mapOf(
        "media" to mapOf(
            "value" to card.media.value,
            "height" to card.media.height,
            "width" to card.media.width,
            "type" to card.media.type,
        ),
        "destination_url" to card.destinationUrl,
    )
}
