/*
 * Checks the token creators that turn search input into regexes, and that they report bad input as
 * a TextMessageException carrying a string resource, the offending text and an index.
 */
package de.zalrevan.pto.search

import de.zalrevan.pto.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class TokenCreatorTest {
    /**
     * Fails with a ClassCastException if the creator returned anything but a RegexToken.
     */
    private fun regexOf(token: SearchToken) = (token as SearchToken.RegexToken).regex

    @Test
    fun wordBoundTokenMatchesWholeWordsAcrossBlanksAndPunctuation() {
        // Words match case-insensitively and only as whole words, with any run of blanks between
        // them; the extra and trailing spaces in the input make no difference.
        val words = regexOf(WordBoundTokenCreator("foo  bar ", 0))
        assertTrue(words.containsMatchIn("say Foo bar!"))
        assertFalse(words.containsMatchIn("foobar"))
        assertFalse(words.containsMatchIn("xfoo bar"))
        assertFalse(words.containsMatchIn("foo barn"))

        // Punctuation such as "." is matched literally, and blanks may surround it.
        val punctuated = regexOf(WordBoundTokenCreator("a.b", 0))
        assertTrue(punctuated.containsMatchIn("a . b"))
        assertFalse(punctuated.containsMatchIn("axb"))
    }

    @Test
    fun blankWordBoundTokenIsAnError() {
        try {
            WordBoundTokenCreator("  \t", 0)
            fail()
        } catch (e: TextMessageException) {
            assertEquals(R.string.search_token_error_blank_wordbound_token, e.messageRes)
        }
    }

    @Test
    fun regexTokenIsCaseInsensitiveAndLineAnchored() {
        // "^" and "$" anchor at line breaks, so "BED" on its own line matches while "abed" does
        // not.
        val regex = regexOf(RegexTokenCreator("^b.d$", 0))
        assertTrue(regex.containsMatchIn("abc\nBED\nx"))
        assertFalse(regex.containsMatchIn("abed"))
    }

    @Test
    fun invalidRegexKeepsTheErrorIndex() {
        try {
            RegexTokenCreator("ab(c", 0)
            fail()
        } catch (e: TextMessageException) {
            assertEquals(R.string.search_token_error_invalid_regex, e.messageRes)
            assertEquals("ab(c", e.text)
            // The reported index is 4, the end of "ab(c", where the unclosed group is detected.
            assertEquals(4, e.index)
        }
    }
}
