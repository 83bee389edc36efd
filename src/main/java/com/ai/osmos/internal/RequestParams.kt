/*
 * Builds the base parameter map for an ad request from fixed fields, an optional au list and
 * caller extras.
 */
package com.ai.osmos.internal

internal object RequestParams {

    internal fun buildRequestParams(
        clientId: String,
        includeAu: Boolean,
        cliUbid: String,
        pageType: String,
        pcntAu: Int,
        auList: List<*>? = null,
        extra: Map<String, Any?>?,
    ): Map<String, Any?> {
        val params = mutableMapOf<String, Any?>(
            "pt" to pageType,
            "pcnt_au" to pcntAu,
            "cli_ubid" to cliUbid,
            "client_id" to clientId,
        )
        // au[] is added only when includeAu is true and the list is non-empty.
        if (auList != null && auList.isNotEmpty() && includeAu) params["au[]"] = auList
        // Extras are merged last, so an extra key such as pt overrides the value set above.
        if (extra != null) params += extra
        return params
    }
}
