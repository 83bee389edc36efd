/*
 * Lowercases the text of each regex match when used as a replacement function.
 */
package com.ai.osmos.internal

import kotlin.text.MatchResult

internal object LowercaseMatchReplacement : (MatchResult) -> String {
    override operator fun invoke(matchResult: MatchResult): String {
        return matchResult.value.lowercase()
    }
}
