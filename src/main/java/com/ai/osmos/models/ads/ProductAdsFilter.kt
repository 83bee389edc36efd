package com.ai.osmos.models.ads

/**
 * Filters for product (PLA and TPA) ad requests.
 *
 * Example usage:
 * ```kotlin
 * val filter = ProductAdsFilter.categories(listOf("Shoes"))
 *     .mergeFilters(ProductAdsFilter.keywords(listOf("running")))
 * ```
 *
 * On a GET request each list value is sent as repeated "key[]" parameters; in the TPA body it
 * is sent as a JSON array under its key.
 */
class ProductAdsFilter private constructor(
    private val params: Map<String, Any?>
) {

    companion object {
        /**
         * Filters by search keywords. Null entries are left out, and an empty list adds no key.
         */
        @JvmStatic
        fun keywords(keywords: List<String?>?): ProductAdsFilter = listFilter("keywords", keywords)

        /**
         * Filters by category names. Null entries are left out, and an empty list adds no key.
         */
        @JvmStatic
        fun categories(categories: List<String?>?): ProductAdsFilter = listFilter("categories", categories)

        /**
         * Filters by product sku ids. Null entries are left out, and an empty list adds no key.
         */
        @JvmStatic
        fun skuIds(skuIds: List<String?>?): ProductAdsFilter = listFilter("sku_ids", skuIds)

        private fun listFilter(key: String, values: List<String?>?): ProductAdsFilter {
            val present = values?.filterNotNull().orEmpty()
            return ProductAdsFilter(if (present.isEmpty()) emptyMap() else mapOf(key to present))
        }
    }

    /**
     * Merges another filter into a copy of this one. On a key clash, the value from other wins.
     *
     * @param other The filter to merge with this one
     * @return A new ProductAdsFilter holding the merged entries
     */
    fun mergeFilters(other: ProductAdsFilter): ProductAdsFilter {
        val merged = params.toMutableMap()
        merged.putAll(other.params)
        return ProductAdsFilter(merged)
    }

    /**
     * Converts the filter to a plain Map, in insertion order.
     */
    fun toMap(): Map<String, Any?> = params

    override fun toString(): String = "ProductAdsFilter($params)"
}
