/*
 * Holds one verification vendor's settings. validate collects messages instead of throwing, so an
 * empty list means the config passed.
 */
package com.ai.osmos.internal

internal data class OMIDConfig internal constructor(
    val vendorKey: String,
    val verificationUrl: String,
    val verificationParameters: String?,
) {

    fun validate(): List<String> {
        val errors = mutableListOf<String>()
        if (vendorKey.isBlank()) errors.add("Vendor key cannot be empty")

        if (verificationUrl.isNotEmpty() && !verificationUrl.startsWith("http://") && !verificationUrl.startsWith(
                "https://"
            )
        ) {
            errors.add("Invalid verification URL format: $verificationUrl")
        }

        return errors
    }
}
