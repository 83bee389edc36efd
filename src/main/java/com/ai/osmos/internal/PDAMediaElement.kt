/*
 * Holds a media element's size, type and value, with equality and hashing over all four fields.
 */
package com.ai.osmos.internal

class PDAMediaElement(
    val width: Int,
    val height: Int,
    val type: String,
    val value: String
) {
    override fun toString(): String =
        "PDAMediaElement(type=$type, value=$value, width=$width, height=$height)"

    /**
     * The fields are folded as result * 31 + next in the order type, value, width, height, and
     * width and height enter as raw ints.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = result * 31 + value.hashCode()
        result = result * 31 + width
        return result * 31 + height
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PDAMediaElement) return false
        if (type != other.type) return false
        if (value != other.value) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }
}
