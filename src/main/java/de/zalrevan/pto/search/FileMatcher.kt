/*
 * Finds where search tokens occur in a text and builds a short snippet for a search result.
 * findMatchRanges collects ranges for each token and returns null early when a token is missing,
 * then sorts and merges the ranges. matchFile walks these ascending, non-overlapping ranges once
 * and copies a window around each match, bounded by its line, into one string. Running state
 * shared across the loop places the ellipses and maps each match into the snippet.
 */
package de.zalrevan.pto.search

import java.time.LocalDate
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class FileMatcher(
    private val computeContext: CoroutineContext,
    private val skipShortMatches: Boolean,
) {

    /**
     * With stopWhenUnmatched, returns null when any token finds nothing or no range results;
     * otherwise returns ranges sorted by start, merged when there are two or more.
     */
    suspend fun findMatchRanges(
        text: String,
        searchTokens: Collection<SearchToken>,
        stopWhenUnmatched: Boolean,
    ): List<MatchRange>? = withContext(computeContext) {
        val matchRanges = mutableListOf<MatchRange>()
        for (token in searchTokens) {
            ensureActive()
            val found = when (token) {
                is SearchToken.RegexToken -> {
                    var count = 0
                    for (result in token.regex.findAll(text).iterator()) {
                        // Regex ranges are inclusive, so one is added to get the exclusive end.
                        matchRanges.add(MatchRange(result.range.first, result.range.last + 1))
                        count += 1
                        if (count < 0) throw ArithmeticException("Count overflow has happened.")
                    }
                    count != 0
                }
                is SearchToken.PlainToken -> {
                    var found = false
                    var index = 0
                    while (true) {
                        // The case-insensitive search resumes after each hit, so hits of one token
                        // never overlap.
                        index = text.indexOf(token.text, index, ignoreCase = true)
                        if (index < 0) break
                        found = true
                        // short tokens only need to be present, they are not highlighted
                        if (!token.isLong && skipShortMatches) break
                        val endIndex = token.text.length + index
                        matchRanges.add(MatchRange(index, endIndex))
                        index = endIndex
                    }
                    found
                }
                is SearchToken.ErrorToken -> false
            }
            // An ErrorToken is never found, so with stopWhenUnmatched it always yields null.
            if (stopWhenUnmatched && !found) return@withContext null
        }
        ensureActive()

        if (stopWhenUnmatched && matchRanges.isEmpty()) return@withContext null
        matchRanges.sortBy { it.start }

        if (matchRanges.size >= 2) {
            // merge overlapping and adjacent ranges
            buildList<MatchRange> {
                var start = -1
                var end = -1
                for (range in matchRanges) {
                    if (start != -1) {
                        // A range ending before the current end lies inside it and is dropped; <=
                        // also joins touching ranges, since end is exclusive: (2,5),(5,8),(10,12)
                        // become (2,8),(10,12).
                        if (range.end < end) continue
                        if (range.start <= end) {
                            end = range.end
                            continue
                        }
                        add(MatchRange(start, end))
                    }
                    start = range.start
                    end = range.end
                }
                add(MatchRange(start, end))
            }
        } else {
            matchRanges
        }
    }

    suspend fun matchFile(
        text: String,
        searchTokens: Collection<SearchToken>,
        date: LocalDate,
    ): FileSearchResult? {
        val matchRanges = findMatchRanges(text, searchTokens, stopWhenUnmatched = true)
            ?: return null

        var lastEnd = 0
        val fullBuilder = StringBuilder()
        val outMatches = ArrayList<SearchMatch>()
        var matchLineEnd = -1
        var matchLineStart = -1
        var snippetEnd = 0
        var indexOffset = 0

        for (range in matchRanges) {
            // Line bounds are searched again only when a range starts past the current line end; a
            // range at 0 searches from -1 and gets line start 0.
            if (range.start > matchLineEnd) {
                matchLineStart = text.lastIndexOf('\n', range.start - 1)
                    .let { if (it >= 0) it + 1 else 0 }
            }
            if (range.end > matchLineEnd) {
                matchLineEnd = text.indexOf('\n', range.end - 1).let { if (it >= 0) it else text.length }
            }
            val snippetContext = 16
            val snippetAtLeadMin = 20
            // Takes 16 characters of context clipped to the line, snapping to the line start when
            // fewer than 20 would be hidden: on a line starting at 0, start 50 gives 34 and start
            // 30 gives 0. It never reaches back into the previous window.
            var start = range.start.let { (it - snippetContext).coerceAtLeast(matchLineStart) }
                .let { if ((it - matchLineStart) < snippetAtLeadMin) matchLineStart else it }
                .coerceAtLeast(snippetEnd)
            val end = range.end.let { (it + snippetContext).coerceAtMost(matchLineEnd) }
                .let { if ((matchLineEnd - it) < snippetAtLeadMin) matchLineEnd else it }

            if (start < end) {
                // A gap before the window becomes an ellipsis; on a new line, the old line's
                // hidden tail and the new line's hidden head each get one only when not blank,
                // with a line break once a window exists.
                if (start > snippetEnd) {
                    if (matchLineStart > lastEnd) {
                        if (!text.isRegionBlank(snippetEnd, lastEnd)) {
                            fullBuilder.append("\u2026")
                        }
                        if (snippetEnd > 0) fullBuilder.appendLine()
                        if (!text.isRegionBlank(matchLineStart, start)) {
                            fullBuilder.append("\u2026")
                        }
                    } else {
                        fullBuilder.append("\u2026")
                    }
                }
                fullBuilder.append(text, start, end)
                // Subtracting this from a text index inside the window gives its snippet index.
                indexOffset = end - fullBuilder.length
            }

            outMatches += SearchMatch(
                range.start,
                range.start - indexOffset,
                range.end - range.start,
            )
            lastEnd = matchLineEnd
            snippetEnd = end
        }
        if (!text.isRegionBlank(snippetEnd, matchLineEnd)) {
            fullBuilder.append("\u2026")
        }

        return FileSearchResult(date, fullBuilder.toString(), outMatches)
    }

}

/** One matched range of a text; [end] is exclusive. */
data class MatchRange(val start: Int, val end: Int)

/**
 * An empty region counts as blank.
 */
fun CharSequence.isRegionBlank(startIndex: Int, endIndex: Int): Boolean {
    return (startIndex until endIndex).all { i ->
        this[i].isWhitespace()
    }
}
