/*
 * Fetches display ads for one ad unit through the renderer's delegate, then gives the JSON text in
 * the response to the renderer for parsing.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.utils.error.ErrorCallback

internal suspend fun displayAdsFetch(
  adUnitId: String?,
  renderer: AdRendererImpl,
  cliUbid: String,
  pageType: String?,
  productCount: Int,
  targetingParams: List<Map<String, String>?>?,
  onError: ErrorCallback?,
  format: DisplayAdFormat?,
): Any? {
  // The single ad unit id, even a null one, becomes a one-element list.
  val adUnits = arrayListOf(adUnitId)
  val raw = renderer.delegate.fetchDisplayAdsWithAu(
    cliUbid = cliUbid,
    pageType = pageType,
    productCount = productCount,
    adUnits = adUnits,
    targetingParams = targetingParams,
    onError = onError
  )
  val map = raw as Map<*, *>? ?: return null
  // Only a non-blank string at response.data is parsed. A missing key, a non-string value or blank
  // text such as "  " returns null.
  val response = map["response"] as? Map<*, *>
  val data = response?.get("data")
  val json = data as? String
  if (json != null && !json.isBlank()) {
    return renderer.parseDisplayAdResponse(json, cliUbid, format)
  }
  return null
}
