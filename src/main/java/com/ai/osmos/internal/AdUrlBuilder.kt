package com.ai.osmos.internal

import android.os.Build

internal object AdUrlBuilder {
    suspend fun buildUrlWithParams(
        baseUrl: String,
        additionalParams: Map<String, Any?>,
        includeAdvertisingId: Boolean
    ): String {
        // Waits for the advertising id only when one is requested.
        val advertisingId: String? = if (includeAdvertisingId) {
            DeviceTypeHolder.awaitAdvertisingId()
        } else {
            null
        }
        val defaultParams =
            mutableMapOf(
                "os_name" to "ANDROID",
                "os_version" to Build.VERSION.RELEASE,
                "sdk_version" to "2.6.0",
                "f.sdk_device" to DeviceTypeHolder.deviceType
            )
        advertisingId?.let { defaultParams["advertising_id"] = it }
        // On a shared key the value in additionalParams wins over the default.
        val mergedParams = defaultParams + additionalParams
        // Values are URL-encoded, and a list value repeats its key once per element.
        val queryString = mergedParams.entries.joinToString("&", transform = QueryStringBuilder)
        // A "?" is always appended, so baseUrl must not already hold a query. Example:
        // "base?os_name=ANDROID&os_version=14&...".
        return "$baseUrl?$queryString"
    }
}
