/*
 * Lowercases the whole text of each regex match, in the form Regex.replace takes as a transform.
 */
package com.ai.osmos.internal

import kotlin.text.MatchResult

internal object LowerCaseTransform : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        return match.value.lowercase()
    }
}
