package com.ai.osmos.ads.views

/**
 * How each product of a PDA's product list is laid out (PDAAdCustomStyle.pdaProductStyle).
 */
enum class PDAProductStyle {
    /** A native product card laid out horizontally */
    DEFAULT_HORIZONTAL,

    /** A native product card laid out vertically */
    DEFAULT_VERTICAL,

    /** A host-defined horizontal card; not implemented, reported as an error */
    CUSTOM_HORIZONTAL
}
