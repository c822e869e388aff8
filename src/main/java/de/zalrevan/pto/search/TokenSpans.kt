/*
 * Works out what the cursor or selection in the search field points at, using BackgroundColorSpan
 * marks as tokens: a span, free text between spans, nothing at all, or a selection no single span
 * covers. A collapsed cursor is first checked against each span's reach. Failing that, the free
 * text between the nearest spans is bounded and then trimmed with trimFreeTextRange. A real
 * selection is compared with the spans it touches.
 */
package de.zalrevan.pto.search

import android.text.Editable
import android.text.Selection
import android.text.style.BackgroundColorSpan
import kotlin.math.min
import kotlin.ranges.IntRange

val emptySpans: Array<BackgroundColorSpan> = emptyArray()

internal fun Editable.getSelectionInfo(): SelectionInfo {
    val editable = this
    val selStart = Selection.getSelectionStart(editable)
    val selEnd = Selection.getSelectionEnd(editable)
    var lastSpan: BackgroundColorSpan? = null
    if (selStart == selEnd) {
        // cursor
        if (selStart == 0 && editable.isRegionBlank(selStart, editable.length)) {
            return SelectionInfo.Empty
        }
        // Find the span or the free text range around the cursor.
        val spans = editable.getSpans(0, editable.length, BackgroundColorSpan::class.java)
        // The loop returns on the first span within reach, so this order decides which span wins
        // when the cursor sits between two.
        spans.sortWith(SpanStartComparator(editable))
        var freeStart = 0
        // freeStart and freeEnd are inclusive bounds; freeEnd starts at the last character.
        var freeEnd = editable.length - 1
        var lastStart = -1
        var lastEnd = -1
        for (span in spans) {
            val spanStart = editable.getSpanStart(span)
            val spanEnd = editable.getSpanEnd(span)
            // The cursor counts as on a span from one position before its start up to its
            // exclusive end. A span covering 4..7 matches cursors 3 to 8.
            if (selStart in spanStart - 1..spanEnd) {
                return SelectionInfo.OnSpan(arrayOf(span), span, IntRange(spanStart, spanEnd - 1))
            }
            val spanLastPos = spanEnd - 1
            // Remembers the span ending nearest before the cursor, for the "span |" check after
            // the loop.
            if (spanLastPos < selStart && spanLastPos > lastEnd) {
                lastStart = spanStart
                lastEnd = spanLastPos
                lastSpan = span
            }
            // Free text starts right after the nearest span ending before the cursor.
            if (spanLastPos < selStart && spanLastPos + 1 > freeStart) {
                freeStart = spanEnd
            }
            // Free text ends before the nearest following span and before a single space in front
            // of it.
            if (spanStart > selStart && spanStart - 1 < freeEnd) {
                if (spanStart > 0 && editable[spanStart - 1].isWhitespace()) {
                    // exclude the space before the following span
                    freeEnd = spanStart - 2
                } else {
                    freeEnd = spanStart - 1
                }
            }
        }
        // Trimming stops at the cursor, so blanks behind it stay in the range. Example: in "ab cd"
        // with a span on "ab" and the cursor at the end, the free range 2..4 loses its leading
        // space and becomes 3..4, "cd".
        val freeRange = trimFreeTextRange(editable, IntRange(freeStart, freeEnd), freeTextMinLimit = selStart)
        // Text like "span |" with the cursor after the separator space still selects the previous
        // span.
        if (freeRange.isEmpty() && lastSpan != null && lastEnd == selStart - 2 && editable[selStart - 1].isWhitespace()) {
            // cursor directly after the space following the previous span
            return SelectionInfo.OnSpan(arrayOf(lastSpan), lastSpan, IntRange(lastStart, lastEnd))
        }
        return SelectionInfo.Free(range = freeRange)
    } else {
        // selection
        val matchingSpans = editable.getSpans(selStart, selEnd, BackgroundColorSpan::class.java)
        var selSpan: BackgroundColorSpan? = null
        var spanStart = -1
        var spanEnd = -1
        for (span in matchingSpans) {
            spanStart = editable.getSpanStart(span)
            spanEnd = editable.getSpanEnd(span)
            // A selection only maps to a span when exactly one span covers it completely. Partial
            // coverage or several spans give Unmatched.
            if (spanStart > selStart || spanEnd < selEnd || selSpan != null) {
                // Example: for a selection from 0 to 5 over spans ending at 2 and starting at 3,
                // neither span covers all of it, so the result is Unmatched.
                return SelectionInfo.Unmatched(matchingSpans, range = selStart until selEnd)
            }
            selSpan = span
        }
        if (selSpan == null) {
            // No span touches the selection, so it counts as free text, untrimmed.
            return SelectionInfo.Free(range = selStart until selEnd)
        }
        // The range is the span's own, which can be wider than the selection.
        return SelectionInfo.OnSpan(matchingSpans, selSpan, range = spanStart until spanEnd)
    }
}

/**
 * Drops one leading whitespace character, only when the range starts after offset 0. Trailing
 * whitespace is trimmed, but never below freeTextMinLimit. The result may be empty.
 */
internal fun trimFreeTextRange(editable: Editable, range: IntRange, freeTextMinLimit: Int): IntRange {
    if (range.isEmpty()) return range
    var sPos = range.first
    var lPos = min(range.last, editable.length - 1)
    if (sPos > 0 && editable[sPos].isWhitespace()) {
        sPos++
    }
    while (lPos >= freeTextMinLimit && editable[lPos].isWhitespace()) {
        lPos--
    }
    // When only blanks were in range, lPos can fall below sPos, and IntRange then treats the
    // result as empty.
    return IntRange(sPos, lPos)
}
