package com.ai.osmos.internal

/**
 * Native ad data.
 */
data class NativeAd(
    val clientId: Long?,

    val skuId: String,
    // The product name; its JVM getter is renamed so that it does not clash with getName() (crt).
    @get:JvmName("getProductName")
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
    val cliUbid: String?,
    val crt: String
) : AdConfig() {
  /**
   * Native ads carry no extra params, so params is always null and type is always NATIVE_AD.
   * The id is cliUbid and the name is crt, as for the other ads.
   */
  override fun getId() = cliUbid
  override fun getName() = crt
  override fun getParams() = null
  override fun getType() = AdType.NATIVE_AD
}
