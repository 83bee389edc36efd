package com.ai.osmos.internal

/**
 * Converts ad models into plain maps for serialisation. Each method handles null values in its own
 * way, so check which one you are using before relying on a key being present.
 */
internal object AdMappers {

    /**
     * Null values are kept here. When this map is nested under "elements", the caller's null
     * filtering does not reach inside it.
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
    fun adItemToMap(b: AdConfig): LinkedHashMap<String, Any?> {
        val base = mutableMapOf<String, Any?>(
            "client_id" to when (b) {
                is ImageAd -> b.clientId
                is VideoAd -> b.clientId
                is CarouselAd -> b.clientId
                is MultiAd -> b.clientId
                else -> null
            },
            "au" to when (b) {
                is ImageAd -> b.au
                is VideoAd -> b.au
                is CarouselAd -> b.au
                is MultiAd -> b.au
                else -> null
            },
            "rank" to when (b) {
                is ImageAd -> b.rank
                is VideoAd -> b.rank
                is CarouselAd -> b.rank
                is MultiAd -> b.rank
                else -> null
            },
            "uclid" to when (b) {
                is ImageAd -> b.uclid
                is VideoAd -> b.uclid
                is CarouselAd -> b.uclid
                is MultiAd -> b.uclid
                is NativeAd -> b.uclid
                else -> null
            },
            "crt" to b.name,
            "cli_ubid" to b.id,
            "adMetadata" to b.params,
            "elementsType" to b.type.name,
        )

        // Each subtype puts its payload in a different place: "elements" for image/video/multi,
        // "carousel_cards" for carousel, and flat top-level fields for products. Any other subtype
        // adds nothing.
        when (b) {
            is ImageAd -> base["elements"] = elementToMap(b.elements)
            is VideoAd -> base["elements"] = elementToMap(b.elements)
            is MultiAd -> base["elements"] = elementToMap(b.elements)
            is CarouselAd -> base["carousel_cards"] = b.elements.carouselCards.map {
                carouselCardToMap(it)
            }
            is NativeAd -> {
                // Product fields use camelCase keys at the top level, unlike the snake_case keys
                // inside "product_list" in productListAdToMap.
                base["name"] = b.name
                base["mrp"] = b.mrp
                base["skuId"] = b.skuId
                base["productUrl"] = b.productUrl
                base["storeId"] = b.storeId
                base["imageUrl"] = b.imageUrl
                base["videoUrl"] = b.videoUrl
                base["salePrice"] = b.salePrice
                base["sellerId"] = b.sellerId
                base["itemGroupId"] = b.itemGroupId
                base["brand"] = b.brand
                base["description"] = b.description
                base["customLabel0"] = b.customLabel0
                base["customLabel1"] = b.customLabel1
                base["customLabel2"] = b.customLabel2
                base["customLabel3"] = b.customLabel3
                base["customLabel4"] = b.customLabel4
                base["categoryL1"] = b.categoryL1
                base["categoryL2"] = b.categoryL2
                base["categoryL3"] = b.categoryL3
            }
        }

        // Entries without a value are left out of the result.
        return LinkedHashMap(base).apply {
            // Only top-level null values are removed. Nested maps and lists keep their nulls.
            entries.removeAll { it.value == null }
        }
    }

    /**
     * No null filtering happens at the top level here. A null cliUbid becomes "", and each product
     * map drops its null values.
     */
    internal fun productListAdToMap(r: PdaAd): Map<String, Any?> {
        val base = mutableMapOf<String, Any?>(
            "client_id" to r.clientId,
            "au" to r.au,
            "rank" to r.rank,
            "click_tracking_url" to r.clickTrackingUrl,
            "impression_tracking_url" to r.impressionTrackingUrl,
            "uclid" to r.uclid,
            "crt" to r.crt,
            "cli_ubid" to (r.cliUbid ?: ""),
            "elementsType" to r.type.name,
            "product_list" to r.elements.productList.map { b ->
                LinkedHashMap(mutableMapOf(
                    "sku_id" to b.skuId,
                    "name" to b.name,
                    "mrp" to b.mrp,
                    "store_id" to b.storeId,
                    "product_url" to b.productUrl,
                    "image_url" to b.imageUrl,
                    "video_url" to b.videoUrl,
                    "sale_price" to b.salePrice,
                    "seller_id" to b.sellerId,
                    "item_group_id" to b.itemGroupId,
                    "brand" to b.brand,
                    "description" to b.description,
                    "custom_label_0" to b.customLabel0,
                    "custom_label_1" to b.customLabel1,
                    "custom_label_2" to b.customLabel2,
                    "custom_label_3" to b.customLabel3,
                    "custom_label_4" to b.customLabel4,
                    "category_l1" to b.categoryL1,
                    "category_l2" to b.categoryL2,
                    "category_l3" to b.categoryL3,
                    "seller_client_id" to b.sellerClientId,
                    "uclid" to b.uclid,
                    "rank" to b.rank,
                    "cli_ubid" to b.cliUbid,
                )).apply { entries.removeAll { it.value == null } }
            }
        )

        val mdp = r.elements
        // Optional fields are added only when non-null, so a missing value shows up as an absent
        // key, not a null value.
        mdp.destinationUrl?.let { base["destination_url"] = it }
        mdp.width?.let { base["width"] = it }
        mdp.height?.let { base["height"] = it }
        mdp.media?.let { m ->
            base["media"] = mapOf(
                "type" to m.type,
                "value" to m.value,
                "width" to m.width,
                "height" to m.height,
            )
        }
        // Always present, even as an empty list when there are no cards.
        base["carousel_cards"] = mdp.carouselCards.map { card ->
            carouselCardToMap(card)
        }
        // Each tracker keeps only type, vendor and value. Tracker lists that are null are omitted
        // entirely.
        mdp.thirdPartyImpressionTrackers?.let { trackers ->
            base["third_party_impression_trackers"] = trackers.map { t ->
                mapOf("type" to t.type, "vendor" to t.vendor, "value" to t.value)
            }
        }
        mdp.thirdPartyClickTrackers?.let { trackers ->
            base["third_party_click_trackers"] = trackers.map { t ->
                mapOf("type" to t.type, "vendor" to t.vendor, "value" to t.value)
            }
        }

        return base
    }

    /**
     * Null media or URL values are kept as-is.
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
