/*
 * Pins down FileMatcher.matchFile, which turns a page's text and search tokens into a snippet plus
 * highlight ranges, or returns null when the page is no match. As the assertions show, each
 * SearchMatch is read as an offset into the file, an offset into the snippet text and a length.
 */
package de.zalrevan.pto.search

import java.time.LocalDate
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FileMatcherTest {
    private val date = LocalDate.of(2024, 3, 5)
    /**
     * skipShortMatches is on, so short tokens count toward matching but get no highlight range.
     */
    private val matcher = FileMatcher(EmptyCoroutineContext, skipShortMatches = true)

    /**
     * matchFile suspends, so runBlocking runs it; the date is fixed and not otherwise asserted.
     */
    private fun match(text: String, vararg tokens: SearchToken) = runBlocking { matcher.matchFile(text, tokens.toList(), date) }

    @Test
    fun snippetHoldsEachMatchedLineWithMatchesPointingIntoIt() {
        val result = match("Buy milk\nCall Anna about milk\nDone", SearchToken.PlainToken("MILK"))!!
        assertEquals("Buy milk\nCall Anna about milk", result.text)
        // In the second line "milk" sits at offset 25 in both file and snippet, since the snippet
        // keeps the first two lines whole and drops the unmatched "Done" line.
        assertEquals(listOf(SearchMatch(4, 4, 4), SearchMatch(25, 25, 4)), result.matches)
    }

    @Test
    fun longLineIsCutAroundTheMatchWithEllipses() {
        val text = "x".repeat(40) + " target " + "y".repeat(40)
        val result = match(text, SearchToken.PlainToken("target"))!!
        // The 88-character line is cut to text[25, 63), 16 characters on each side of "target" at
        // 41..47, with an ellipsis at each end.
        assertEquals("\u2026" + text.substring(25, 63) + "\u2026", result.text)
        val found = result.matches.single()
        // Snippet offset 17 is 41 - 25 + 1 for the leading ellipsis.
        assertEquals(SearchMatch(41, 17, 6), found)
        assertEquals("target", result.text.substring(found.textOffset, found.textOffset + found.length))
    }

    @Test
    fun overlappingAndTouchingRangesAreMerged() {
        val overlapping = match(
            "hello world",
            SearchToken.PlainToken("hello"), SearchToken.PlainToken("lo wor"), SearchToken.PlainToken("world"),
        )!!
        // The ranges 0..5, 3..9 and 6..11 chain into the single range 0..11.
        assertEquals(listOf(SearchMatch(0, 0, 11)), overlapping.matches)
        val touching = match("abcdef xyz", SearchToken.PlainToken("abc"), SearchToken.PlainToken("def"))!!
        // "abc" ends at 3 where "def" begins, so the touching ranges merge to 0..6.
        assertEquals(listOf(SearchMatch(0, 0, 6)), touching.matches)
        val contained = match("hello world", SearchToken.PlainToken("lo w"), SearchToken.PlainToken("hello world"))!!
        // A range inside another one collapses into the outer range.
        assertEquals(listOf(SearchMatch(0, 0, 11)), contained.matches)
    }

    @Test
    fun everyTokenMustMatch() {
        assertNull(match("hello world", SearchToken.PlainToken("hello"), SearchToken.PlainToken("moon")))
        // A file matched against an ErrorToken is rejected.
        assertNull(match("hello world", SearchToken.ErrorToken("(", 0, IllegalStateException())))
        // short tokens only need to be present; with nothing to highlight the file is no match
        assertNull(match("hello world", SearchToken.PlainToken("he")))
        val result = match("hello world", SearchToken.PlainToken("he"), SearchToken.PlainToken("world"))!!
        // "he" is present but gets no highlight; only "world" at offset 6 yields a range.
        assertEquals(listOf(SearchMatch(6, 6, 5)), result.matches)
    }
}
