/*
 * Lowercases each regex match using the root locale, for use as a replacement transform.
 */
package com.ai.osmos.internal

import java.util.Locale
import kotlin.text.MatchResult

internal object LowercaseMatchMapper : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String {
        return match.value.lowercase(Locale.ROOT)
    }
}
