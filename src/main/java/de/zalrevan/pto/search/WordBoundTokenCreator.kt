/*
 * Builds a case-insensitive regex token that matches the given text on word bounds. The text is
 * split into runs of word characters, horizontal blanks and other characters. Word and other runs
 * are quoted literally and blank runs become \h+. Optional blanks are allowed between a word and
 * an adjacent special run, and word boundaries are required at the outer edges.
 */
package de.zalrevan.pto.search

import de.zalrevan.pto.R
import java.util.regex.Pattern

object WordBoundTokenCreator : (String, Int) -> SearchToken {
    private val segmentsRegex = Regex("""\w+|\h+|[^\w\h]+""")
    private val wordRegex = Regex("""\w+""")
    private val options = setOf(RegexOption.MULTILINE, RegexOption.UNIX_LINES, RegexOption.IGNORE_CASE)

    private enum class SegType {
        Blank, Word, Special,
    }

    private fun appendSeparator(out: StringBuilder, type: SegType?, nextType: SegType?) {
        out.append(when (type to nextType) {
            // A word at either end of the token is fenced with \b, so it cannot match inside a
            // longer word.
            null to SegType.Word -> """\b"""
            SegType.Word to null -> """\b"""
            SegType.Word to SegType.Special -> """\h*"""
            SegType.Special to SegType.Word -> """\h*"""
            else -> ""
        })
    }

    override fun invoke(text: String, caretPosition: Int): SearchToken {
        val out = StringBuilder()
        val segments = segmentsRegex.findAll(text)
            .map { match ->
                val segment = match.value
                segment to (if (segment.matches(wordRegex)) SegType.Word else segment[0].let { char ->
                    if (char.isWhitespace()) SegType.Blank else SegType.Special
                })
            }
            .filter { (seg, _) -> seg.isNotEmpty() }
            .toMutableList()
        // Trailing blanks are dropped, so blank-only text leaves nothing and raises the error
        // below; leading blanks stay.
        while (segments.isNotEmpty() && segments.last().second == SegType.Blank) {
            segments.removeAt(segments.lastIndex)
        }
        if (segments.isEmpty()) {
            throw TextMessageException(null, null, -1, null, R.string.search_token_error_blank_wordbound_token)
        }

        var prevType: SegType? = null
        for ((seg, type) in segments) {
            appendSeparator(out, prevType, nextType = type)
            out.append(when (type) {
                SegType.Blank -> """\h+"""
                SegType.Word, SegType.Special -> Pattern.quote(seg)
            })
            prevType = type
        }
        appendSeparator(out, prevType, null)
        // For "foo.bar" the pattern is \b\Qfoo\E\h*\Q.\E\h*\Qbar\E\b, which also matches "FOO .
        // bar".
        return SearchToken.RegexToken(out.toString().toRegex(options))
    }
}
