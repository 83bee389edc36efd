/*
 * Returns the first quoted src value when the string contains an img or iframe tag, and the input
 * unchanged otherwise.
 */
package com.ai.osmos.internal

class ImageSrcExtractor {

    internal val apiClient = ApiClient()

    fun extractSrc(html: String): String {
        var result = html
        // For example, <img SRC='a.png'> gives a.png; the first src= anywhere in the string wins.
        val regex = Regex("src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
        if (result.contains("<img", ignoreCase = true) || result.contains("<iframe", ignoreCase = true)) {
            if (result.contains("src=", ignoreCase = true)) {
                val match = regex.find(result)
                if (match != null) {
                    result = match.groupValues[1]
                }
            }
        }
        return result
    }
}
