/*
 * Function object that lowercases the whole matched text, in the shape Regex.replace accepts as
 * its transform.
 */
package com.ai.osmos.internal

import kotlin.text.MatchResult

internal object MatchToLowercase : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value.lowercase()
}
