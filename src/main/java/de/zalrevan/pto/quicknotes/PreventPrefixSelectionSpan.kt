/*
 * Watches selection spans on a Spannable and moves the selection start or end to just after
 * textPrefix when either is added or moved inside it. It only acts while the text still starts
 * with textPrefix. As a NoCopySpan, it is not copied along with the text. textPrefix is lateinit,
 * so it must be set before the first span event arrives.
 */
package de.zalrevan.pto.quicknotes

import android.text.NoCopySpan
import android.text.Selection
import android.text.SpanWatcher
import android.text.Spannable

@Suppress("GrazieInspection")
class PreventPrefixSelectionSpan : SpanWatcher, NoCopySpan {

    // The text prefix to prevent selection of.
    lateinit var textPrefix: String

    private fun enforceSelection(spannable: Spannable, what: Any?, position: Int) {
        if (what === Selection.SELECTION_START) {
            // With prefix "+ 9:05 " (length 7), a start placed at 3 is moved to 7.
            if (position < textPrefix.length && spannable.startsWith(textPrefix)) {
                spannable.setSpan(
                    Selection.SELECTION_START, textPrefix.length, textPrefix.length,
                    Spannable.SPAN_POINT_POINT or Spannable.SPAN_INTERMEDIATE)
            }
        } else if (what === Selection.SELECTION_END) {
            if (position < textPrefix.length && spannable.startsWith(textPrefix)) {
                spannable.setSpan(
                    Selection.SELECTION_END, textPrefix.length, textPrefix.length,
                    Spannable.SPAN_POINT_POINT)
            }
        }
    }

    override fun onSpanAdded(text: Spannable, what: Any?, start: Int, end: Int) {
        enforceSelection(text, what, start)
    }

    override fun onSpanChanged(
        text: Spannable,
        what: Any?,
        ostart: Int,
        oend: Int,
        nstart: Int,
        nend: Int,
    ) {
        enforceSelection(text, what, nstart)
    }

    /**
     * Removal of a span needs no correction.
     */
    override fun onSpanRemoved(text: Spannable, what: Any?, start: Int, end: Int) {
    }
}
