package com.ai.osmos.internal

/**
 * Value type; equality and hash both use url, vendorKey and parameters only.
 */
class VerificationScript(
    val url: String,
    val vendorKey: String,
    val parameters: String?
) {
    override fun toString(): String =
        "VerificationScript(url=$url, vendorKey=$vendorKey, parameters=$parameters)"

    /**
     * Computes (url.hashCode() * 31 + vendorKey.hashCode()) * 31 + parameters hash, with a null
     * parameters counting as 0, consistent with equals.
     */
    override fun hashCode(): Int {
        val i = url.hashCode()
        val i2 = i * 31
        val i3 = vendorKey.hashCode()
        var i4 = i2 + i3
        val i5 = i4 * 31
        val i6 = parameters?.hashCode() ?: 0
        var i7 = i5 + i6
        return i7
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
