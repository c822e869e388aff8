/*
 * Manages background-color highlight spans that share one mutable colors list. cycleAtSelection
 * moves the span under the selection to the next color in that list. highlight paints each match
 * range with the color at its index and appends a default color when the list runs short, so later
 * cycling also sees those entries.
 */
package de.zalrevan.pto.search

import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.widget.TextView

class SpanCycler(val colors: ArrayList<Int>) {

    constructor() : this(ArrayList())

    /**
     * @return the new color if a span was changed, otherwise null
     */
    fun cycleAtSelection(editable: Editable): Int? {
        val selS = Selection.getSelectionStart(editable)
        val selE = Selection.getSelectionEnd(editable)
        val selectionInfo = editable.getSelectionInfo()
        val color: Int
        // Empty leaves the text unchanged and returns null, OnSpan advances the existing span's
        // color, and any other case starts with the first color.
        when (selectionInfo) {
            is SelectionInfo.Empty -> return null
            is SelectionInfo.OnSpan -> {
                val index = colors.indexOf(selectionInfo.span.backgroundColor)
                // With colors [A, B, C], a span colored B (index 1) becomes C, while C (index 2)
                // or an unlisted color (index -1) wraps to A.
                color = if (index in 0 until colors.size - 1) {
                    colors[index + 1]
                } else {
                    colors[0]
                }
            }
            else -> {
                color = colors.first()
            }
        }
        // Every span listed in the selection info is removed first, so only the new span covers
        // the range.
        for (span in selectionInfo.spans) {
            editable.removeSpan(span)
        }
        val range = selectionInfo.range
        // The range's last index is inclusive, so adding one gives setSpan's exclusive end; the
        // inclusive flags let text typed at either edge join the span.
        editable.setSpan(BackgroundColorSpan(color), range.first, range.last + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // step over the span end when only blank text follows it
        if (selS == selE && selS == selectionInfo.range.last + 1
            && selS < editable.length && editable.isRegionBlank(selS, editable.length)
        ) {
            Selection.setSelection(editable, selS + 1)
        }
        return color
    }

    fun highlight(tv: TextView, ranges: List<MatchRange>) {
        val len = tv.text.length
        // An existing Spannable is reused after clearing, and otherwise the text is set again as
        // EDITABLE so spans can be attached.
        val spannableText = (tv.text as? Spannable)?.also { spannable ->
            // drop highlights left from an earlier call
            for (span in spannable.getSpans(0, spannable.length, BackgroundColorSpan::class.java)) {
                spannable.removeSpan(span)
            }
        } ?: run {
            tv.setText(tv.text, TextView.BufferType.EDITABLE)
            tv.text as Spannable
        }
        for ((i, range) in ranges.withIndex()) {
            // Bounds are clamped to the text length, and ranges that end up empty are skipped.
            val rangeS = range.start.coerceIn(0..len)
            val rangeE = range.end.coerceIn(0..len)
            if (rangeS < rangeE) {
                // This grows the list until index i exists: with two colors and i = 3 it adds two
                // entries, and a negative count adds none.
                repeat(i + 1 - colors.size) {
                    colors.add(0x6055FF55)
                }
                spannableText.setSpan(BackgroundColorSpan(colors[i]), rangeS, rangeE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

}
