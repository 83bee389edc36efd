/*
 * Turns a map entry into query text: a list gives repeated pairs joined by &, and any other value
 * gives one pair. Keys are not encoded.
 */
package com.ai.osmos.internal

import android.net.Uri

internal object QueryStringBuilder : (Map.Entry<String, Any?>) -> String {

    override fun invoke(entry: Map.Entry<String, Any?>): String {
        val key = entry.key
        val value = entry.value

        // For key "k" and the list ["a","b"], this produces "k=a&k=b"; an empty list produces an
        // empty string.
        return when (value) {
            is List<*> ->
                value.joinToString("&", transform = QueryParamEncoder(key))

            else ->
                "$key=${Uri.encode(value.toString())}"
        }
    }
}
