/*
 * Holds one product's catalog details, prices and ad tracking values as an immutable data class
 * with value equality and copy.
 */
package com.ai.osmos.internal

/**
 * Identifiers, mrp, sellerClientId, uclid and rank are required; media, salePrice, labels and
 * categories may be null.
 */
internal  data class ProductItem(
    val skuId: String,
    val name: String,
    val mrp: Float,
    val storeId: String,
    val productUrl: String,
    val imageUrl: String?,
    val videoUrl: String?,
    val salePrice: Float?,
    val sellerId: String?,
    val itemGroupId: String?,
    val brand: String?,
    val description: String?,
    val customLabel0: String?,
    val customLabel1: String?,
    val customLabel2: String?,
    val customLabel3: String?,
    val customLabel4: String?,
    val categoryL1: String?,
    val categoryL2: String?,
    val categoryL3: String?,
    val sellerClientId: Long,
    val uclid: String,
    val rank: Int,
    val cliUbid: String?
)
