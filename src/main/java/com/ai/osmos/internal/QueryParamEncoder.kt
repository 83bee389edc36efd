/*
 * Formats one value as key=value, URL-encoding only the value; a null value becomes the text
 * "null".
 */
package com.ai.osmos.internal

import android.net.Uri

internal class QueryParamEncoder(
    private val key: String
) : (Any?) -> String {

    override fun invoke(value: Any?): String {
        return "$key=${Uri.encode(value.toString())}"
    }
}
