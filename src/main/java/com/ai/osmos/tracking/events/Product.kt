package com.ai.osmos.tracking.events

/**
 * One product of a purchase, for registerPurchaseEvent. The prices, quantities, SKU ids and
 * merchant ids of the products are each joined with "|".
 *
 * @param skuId SKU identifier of the product.
 * @param price Price of one unit.
 * @param quantity Number of units bought.
 * @param merchantId Seller of the product, if known.
 */
data class Product(
    val skuId: String,
    val price: Float,
    val quantity: Int,
    val merchantId: String? = null
)
