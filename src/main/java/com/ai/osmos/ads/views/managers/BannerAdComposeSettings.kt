/*
 * Bundles optional sizing, ad label and callback options for a Compose banner ad. Every field
 * defaults to null, so callers set only what they need, and each listener receives the ad as a
 * string-keyed map.
 */
package com.ai.osmos.ads.views.managers

import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

data class BannerAdComposeSettings(
    val width: Int? = null,
    val height: Int? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val errorCallback: ErrorCallback? = null,
    val adClickListener: ((ad: Map<String, Any>) -> Unit)? = null,
    val viewLoadListener: ((ad: Map<String, Any>, message: String) -> Unit)? = null,
    val actionListener: ((ad: Map<String, Any>, actionType: VideoActionType?, currentTime: Float?, duration: Int?) -> Unit)? = null,
)
