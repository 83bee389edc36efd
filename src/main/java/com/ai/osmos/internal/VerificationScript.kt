/*
 * Holds a verification script's URL, vendor key and optional parameters, with equality and hashing
 * by value over all three.
 */
package com.ai.osmos.internal

class VerificationScript(
    val url: String,
    val vendorKey: String,
    val parameters: String?
) {
    override fun toString(): String =
        "VerificationScript(url=$url, vendorKey=$vendorKey, parameters=$parameters)"

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = result * 31 + vendorKey.hashCode()
        // Null parameters hash as 0 and compare equal in equals, so two scripts without parameters
        // match when their URL and key match.
        return result * 31 + (parameters?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerificationScript) return false
        if (url != other.url) return false
        if (vendorKey != other.vendorKey) return false
        if (parameters != other.parameters) return false
        return true
    }
}
