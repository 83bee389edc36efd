package com.ai.osmos.internal

/**
 * Native ad data.
 */
data class NativeAd(
    val clientId: Long?,

    val skuId: String,
    val name: String,
    val mrp: Float,
    val productUrl: String,
    val storeId: String?,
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
    val uclid: String?,
    val categoryL1: String?,
    val categoryL2: String?,
    val categoryL3: String?,
    val adMetadata: Map<String, Any>? = null,

    // Generic fields
    override val cliUbid: String?,
    override val crt: String
) : AdConfig() {
  /**
   * Native ads carry no extra params, so params is always null and type is always NATIVE_AD.
   */
  override val params: Map<String, Any>? = null
  override val type = AdType.NATIVE_AD
}
