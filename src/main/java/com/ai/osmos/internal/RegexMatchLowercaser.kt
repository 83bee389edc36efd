/*
 * Turns a regex match into its matched text in lower case.
 */
package com.ai.osmos.internal

import kotlin.text.MatchResult

internal object RegexMatchLowercaser : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value.lowercase()
}
