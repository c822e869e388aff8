/*
 * Compiles query text into a case-insensitive, multiline, Unix-lines regex token; a syntax error
 * becomes a message exception carrying the pattern, error index and description.
 */
package de.zalrevan.pto.search

import de.zalrevan.pto.R

import java.util.regex.PatternSyntaxException

object RegexTokenCreator : (String, Int) -> SearchToken {
    private val options = setOf(RegexOption.MULTILINE, RegexOption.UNIX_LINES, RegexOption.IGNORE_CASE)

    override fun invoke(text: String, position: Int): SearchToken {
        try {
            return SearchToken.RegexToken(Regex(text, options))
        } catch (e: PatternSyntaxException) {
            throw TextMessageException(e, text, e.index, e.description, R.string.search_token_error_invalid_regex)
        }
    }
}
