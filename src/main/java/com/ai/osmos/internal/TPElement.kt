/*
 * Plain value holder for one third-party element: its type, vendor and value.
 */
package com.ai.osmos.internal

internal data class TPElement(
    val type: String,
    val vendor: String,
    val value: String
)
