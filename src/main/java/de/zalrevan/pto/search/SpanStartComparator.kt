/*
 * Orders BackgroundColorSpans by their current start offset in the given Editable, so sorting puts
 * them in text order.
 */
package de.zalrevan.pto.search

import android.text.Editable
import android.text.style.BackgroundColorSpan

import java.util.Comparator

internal class SpanStartComparator(
    private val editable: Editable,
) : Comparator<BackgroundColorSpan> {
    override fun compare(o1: BackgroundColorSpan, o2: BackgroundColorSpan): Int =
        compareValues(editable.getSpanStart(o1), editable.getSpanStart(o2))
}
