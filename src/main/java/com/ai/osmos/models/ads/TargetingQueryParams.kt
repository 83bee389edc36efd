package com.ai.osmos.models.ads

/**
 * Flattens a list of targeting maps (see [TargetingParams.toMap]) into the query parameters of a
 * display ad request.
 */
internal class TargetingQueryParams private constructor(
    private val params: Map<String, Any?>
) {

    companion object {
        /**
         * Merges the maps in order, so a later map wins on a shared key. Null maps and null values
         * are skipped.
         */
        fun from(targetingParams: List<Map<String, String?>?>): TargetingQueryParams {
            val merged = linkedMapOf<String, Any?>()
            targetingParams.forEach { map ->
                map?.forEach { (key, value) ->
                    if (value != null) merged["f.$key"] = value
                }
            }
            return TargetingQueryParams(merged)
        }
    }

    /**
     * The query parameters, each key prefixed with "f.", in insertion order.
     */
    fun toMap(): Map<String, Any?> = params
}
