package de.zalrevan.pto.search

import android.text.style.BackgroundColorSpan
import kotlin.ranges.IntRange

sealed class SelectionInfo(val spans: Array<BackgroundColorSpan>) {
    abstract val range: IntRange

    data object Empty : SelectionInfo(emptySpans) {
        override val range: IntRange get() = IntRange.EMPTY
    }

    /**
     * @param range range of free text, bounded by two [BackgroundColorSpan]s (or the edges of the
     * input)
     */
    class Free(
        override val range: IntRange,
    ) : SelectionInfo(emptySpans)

    /**
     * range is inclusive: it ends at the span's last character, not at its exclusive end.
     */
    class OnSpan(
        spans: Array<BackgroundColorSpan>,
        val span: BackgroundColorSpan,
        override val range: IntRange,
    ) : SelectionInfo(spans)

    class Unmatched(
        spans: Array<BackgroundColorSpan>,
        override val range: IntRange,
    ) : SelectionInfo(spans)
}
