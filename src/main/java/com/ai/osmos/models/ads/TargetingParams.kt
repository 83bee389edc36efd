package com.ai.osmos.models.ads

/**
 * Targeting parameters for display ad requests, created through a fluent builder.
 *
 * Example usage:
 * ```kotlin
 * val targeting = TargetingParams.builder()
 *     .add("gender", "female")
 *     .add("age_group", "25-34")
 *     .build()
 * ```
 *
 * Each key is sent as the query parameter "f.<key>".
 */
class TargetingParams private constructor(
    private val params: Map<String, String>
) {

    /**
     * Builder for constructing TargetingParams instances.
     */
    class Builder {
        /**
         * Insertion order is kept. A later add for the same key replaces the earlier value.
         */
        private val parameters = mutableMapOf<String, String>()

        /**
         * Adds a targeting key-value pair.
         */
        fun add(key: String, value: String) = apply {
            parameters[key] = value
        }

        /**
         * Builds the final TargetingParams instance.
         */
        fun build(): TargetingParams = TargetingParams(parameters.toMap())
    }

    companion object {
        /**
         * Creates a new Builder instance.
         *
         * @return A new Builder for constructing TargetingParams
         */
        @JvmStatic
        fun builder(): Builder = Builder()
    }

    /**
     * Converts the TargetingParams to a plain Map of the keys as given.
     */
    fun toMap(): Map<String, String> = params

    override fun toString(): String = "TargetingParams($params)"
}
