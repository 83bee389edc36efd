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
     * Order is type, value, width, height; each step is previous * 31 plus the next field, with
     * the Int fields added directly. Equality checks the same four fields.
     */
    override fun hashCode(): Int {
        val i = type.hashCode()
        val i2 = i * 31
        val i3 = value.hashCode()
        var i4 = i2 + i3
        val i5 = i4 * 31
        val i6 = width
        var i7 = i5 + i6
        val i8 = i7 * 31
        val i9 = height
        val i10 = i8 + i9
        return i10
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
