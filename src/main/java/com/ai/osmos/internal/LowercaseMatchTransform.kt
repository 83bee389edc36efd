/*
 * Replaces a regex match with its whole matched text in lowercase.
 */
package com.ai.osmos.internal

internal object LowercaseMatchTransform : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String {
        return match.value.lowercase()
    }
}
