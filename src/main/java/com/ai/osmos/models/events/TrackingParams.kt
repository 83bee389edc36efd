package com.ai.osmos.models.events

/**
 * Tracking parameters, created through a fluent builder.
 *
 * Example usage:
 * ```kotlin
 * val params = TrackingParams.builder()
 *     .skuId("product-123")
 *     .productPrices("25.00")
 *     .position(1)
 *     .merge(customProperties)
 *     .build()
 * ```
 */
class TrackingParams private constructor(
    private val params: Map<String, Any?>
) {

    /**
     * Builder for constructing TrackingParams instances.
     */
    class Builder {
        /**
         * Insertion order is kept. A later setter, add or merge for the same key replaces the
         * earlier value.
         */
        private val parameters = mutableMapOf<String, Any?>()

        /**
         * Sets the SKU identifier.
         */
        fun skuId(value: String) = apply {
            parameters["sku_id"] = value
        }

        /**
         * Sets product prices.
         */
        fun productPrices(value: String?) = apply {
            // A null price skips the write, so any earlier value stays instead of being cleared.
            value?.let { parameters["product_prices"] = it }
        }

        /**
         * Sets product quantities.
         */
        fun productQuantities(value: String) = apply {
            parameters["product_quantities"] = value
        }

        /**
         * Sets seller ID.
         */
        fun sellerId(value: String?) = apply {
            value?.let { parameters["seller_id"] = it }
        }

        /**
         * Sets store ID.
         */
        fun storeId(value: String) = apply {
            parameters["store_id"] = value
        }

        /**
         * Sets uclid.
         */
        fun uclid(value: String) = apply {
            parameters["uclid"] = value
        }

        /**
         * Sets position parameter.
         */
        fun position(value: Int?) = apply {
            // Only null is skipped, so position 0 is still stored.
            value?.let { parameters["position"] = it }
        }

        /**
         * Sets the viewed video seconds.
         */
        fun videoViewSec(value: Float) = apply {
            parameters["video_view_sec"] = value
        }

        /**
         * Sets the video duration in seconds.
         */
        fun videoDurationSec(value: Float) = apply {
            parameters["video_duration_sec"] = value
        }

        /**
         * Sets action type event.
         * mute, unmute, pause, play, fullscreen, minimize, video progress, close, skip.
         */
        fun actionType(value: VideoActionType) = apply {
            // Stores the lowercase string, such as "video_progress", not the enum itself.
            parameters["action_type"] = value.actionType
        }

        /**
         * Sets the source name the call is made from.
         */
        fun source(value: String) = apply {
            parameters["source"] = value
        }

        /**
         * Adds a custom key-value pair.
         */
        fun add(key: String, value: Any) = apply {
            parameters[key] = value
        }

        /**
         * Merges a dictionary of parameters into the builder.
         */
        fun merge(dictionary: Map<String, Any?>) = apply {
            // Incoming keys overwrite ones already set. Null values are stored as null entries,
            // unlike the nullable setters, which skip them.
            parameters.putAll(dictionary)
        }

        /**
         * Converts the builder to a Map.
         */
        fun toMap(): Map<String, Any?> = parameters.toMap()

        /**
         * Builds the final TrackingParams instance.
         */
        fun build(): TrackingParams = TrackingParams(parameters.toMap())
    }

    companion object {
        /**
         * Creates a new Builder instance.
         *
         * @return A new Builder for constructing TrackingParams
         */
        @JvmStatic
        fun builder(): Builder = Builder()

        /**
         * Creates an empty TrackingParams instance.
         *
         * @return Empty TrackingParams
         */
        @JvmStatic
        fun empty(): TrackingParams = TrackingParams(emptyMap())
    }

    /**
     * Converts the TrackingParams to a plain Map.
     */
    fun toMap(): Map<String, Any?> = params

    /**
     * Merges additional parameters into a copy of this TrackingParams.
     *
     * @param other The map to merge with these parameters
     * @return A new TrackingParams instance holding the merged parameters
     */
    fun merge(other: Map<String, Any?>): TrackingParams {
        // Copies the map first, so this instance is left unchanged. On a key clash, the value from
        // other wins.
        val merged = params.toMutableMap()
        merged.putAll(other)
        return TrackingParams(merged)
    }
}
