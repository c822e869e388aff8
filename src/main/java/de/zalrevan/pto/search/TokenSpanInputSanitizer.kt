/*
 * Watches an Editable holding colored token spans, rewrites it after each user edit, then hands it
 * to the supplied callback. A first pass over the spans in start order cuts each span that
 * overlaps or touches the previous one so it starts after it, and drops spans left empty. A second
 * pass inserts a space after every span and after free text that runs into a following character,
 * shifting span bounds past the new spaces. Edits made while sanitizing re-enter the watcher and
 * are ignored through a flag.
 */
package de.zalrevan.pto.search

import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import kotlin.ranges.IntRange

/**
 * Adjusts and removes token spans and inserts separating spaces while the user edits text.
 *
 * Concatenated tokens don't make sense and unintentional spans or zero-length spans can result
 * from deleting text. This class prevents such misuse by inserting a space between spans.
 */
class TokenSpanInputSanitizer(private val afterTextChanged: (Editable) -> Unit) : TextWatcher {

    /**
     * Set for the whole of doSanitize, because its own inserts fire these callbacks again; while
     * set, they do nothing.
     */
    private var isSanitizing = false
    /**
     * True when the pending edit deletes exactly one whitespace character; used to put the caret
     * back before a space that sanitizing re-inserts.
     */
    private var isSpaceDeletion = false

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        if (!isSanitizing) {
            isSpaceDeletion = after == 0 && count == 1 && s[start].isWhitespace()
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        if (isSanitizing) return
        doSanitize(s)
        afterTextChanged.invoke(s)
    }

    /**
     * Removes spans left empty by overlapping a preceding span and inserts a space after each
     * span and after free text that directly precedes a span.
     */
    private fun doSanitize(editable: Editable) {
        isSanitizing = true
        val input = editable
        val spans = input.getSpans(0, input.length, BackgroundColorSpan::class.java)
        // Spans must be walked in text order, since each step compares against the end of the
        // previous span.
        spans.sortWith(SpanStartComparator(input))
        var prevEnd = -1
        // With end -2, prevEndPlus1 below is -1, so a first span starting at 0 or later keeps its
        // range.
        var prevFree = EMPTY_RANGE
        for (span in spans) {
            var spanStart = input.getSpanStart(span)
            var spanEnd = input.getSpanEnd(span) - 1
            val free = trimFreeTextRange(input, IntRange(start = prevEnd + 1, endInclusive = spanStart - 1), freeTextMinLimit = 0)
            if (!free.isEmpty()) {
                spanStart = input.getSpanStart(span)
                spanEnd = input.getSpanEnd(span) - 1
                prevFree = free
            }
            prevEnd = spanEnd
            val matchRange = IntRange(spanStart, spanEnd)
            if (span == null) {
                prevFree = matchRange
                continue
            }
            val prevEndPlus1 = prevFree.endInclusive + 1
            // A span starting at or before the previous span's end is cut to start after it:
            // previous 0..4 and this 3..6 gives 5..6; this 2..4 gives 5..4, which is empty and
            // removed.
            val wholeRange = if (spanStart > prevEndPlus1) {
                matchRange
            } else {
                IntRange(start = prevFree.endInclusive + 1, endInclusive = matchRange.last)
            }
            if (wholeRange.isEmpty()) {
                input.removeSpan(span)
                continue
            } else if (wholeRange != matchRange) {
                input.setSpan(span, wholeRange.first, wholeRange.last + 1, input.getSpanFlags(span))
            }
            prevFree = matchRange
        }
        // Spans are fetched and sorted again because the first pass may have removed or moved
        // some.
        val remainingSpans = input.getSpans(0, input.length, BackgroundColorSpan::class.java)
        remainingSpans.sortWith(SpanStartComparator(input))
        prevEnd = -1
        var lastInserted = -1
        for (span in remainingSpans) {
            var spanStart = input.getSpanStart(span)
            var spanEnd = input.getSpanEnd(span) - 1
            val free = trimFreeTextRange(input, IntRange(prevEnd + 1, spanStart - 1), freeTextMinLimit = 0)
            if (!free.isEmpty()) {
                val endPlus1 = free.endInclusive + 1
                // A space goes after the free text only when the next character is not whitespace
                // and the text does not end there.
                if ((endPlus1 > input.length - 1 || !input[endPlus1].isWhitespace())
                    && endPlus1 != input.length
                ) {
                    input.insert(endPlus1, " ")
                    lastInserted = endPlus1
                    // After a single whitespace deletion, a caret that landed just after the new
                    // space is moved back before it.
                    if (isSpaceDeletion && Selection.getSelectionStart(input) == endPlus1 + 1) {
                        Selection.setSelection(input, endPlus1)
                    }
                }
                // Offsets are read again because the insertion shifts the text after endPlus1.
                spanStart = input.getSpanStart(span)
                spanEnd = input.getSpanEnd(span) - 1
            }
            prevEnd = spanEnd
            val matchRange = IntRange(start = spanStart, endInclusive = spanEnd)
            var changeSpans = false
            // A span starting at the space just inserted is moved one character on, so the space
            // stays outside it.
            if (spanStart == lastInserted) {
                spanStart++
                changeSpans = true
            }
            val endPlus1 = matchRange.endInclusive + 1
            // A span always gets a following space unless whitespace is already there, even at the
            // end of the input: span 0..2 in "abc" gives "abc " with the span still covering
            // "abc".
            if ((endPlus1 > input.length - 1 || !input[endPlus1].isWhitespace())
                && (span != null || endPlus1 != input.length)
            ) {
                input.insert(endPlus1, " ")
                if (isSpaceDeletion && Selection.getSelectionStart(input) == endPlus1 + 1) {
                    Selection.setSelection(input, endPlus1)
                }
                changeSpans = true
                lastInserted = endPlus1
            }
            if (span == null || !changeSpans) continue
            // Span end is set to endPlus1, just before any space inserted after it.
            input.setSpan(span, spanStart, endPlus1, input.getSpanFlags(span))
        }
        // Free text after the last span gets a space only if a non-whitespace character follows it
        // inside the input.
        val lastRange = trimFreeTextRange(input, IntRange(prevEnd + 1, input.length - 1), freeTextMinLimit = 0)
        if (!lastRange.isEmpty()) {
            val endPlus1 = lastRange.endInclusive + 1
            if ((endPlus1 > input.length - 1 || !input[endPlus1].isWhitespace())
                && endPlus1 != input.length
            ) {
                input.insert(endPlus1, " ")
                if (isSpaceDeletion && Selection.getSelectionStart(input) == endPlus1 + 1) {
                    Selection.setSelection(input, endPlus1)
                }
            }
        }
        isSanitizing = false
    }

    /**
     * Sanitizes on request instead of from a text change, then notifies the callback; clearing
     * isSpaceDeletion leaves the caret unmoved.
     */
    fun sanitizeText(editable: Editable) {
        isSpaceDeletion = false
        doSanitize(editable)
        afterTextChanged.invoke(editable)
    }

    companion object {
        val EMPTY_RANGE = IntRange(start = -2, endInclusive = -2)
    }
}
