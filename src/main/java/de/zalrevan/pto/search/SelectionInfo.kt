package de.zalrevan.pto.search

import android.text.style.BackgroundColorSpan
import android.view.View
import androidx.fragment.app.SpecialEffectsController.FragmentStateManagerOperation
import androidx.fragment.app.SpecialEffectsController.Operation.State
import kotlin.ranges.IntRange

/**
 * spans holds either a span array or a fragment operation, which is why the private constructor
 * takes Any and the typed constructors funnel into it.
 */
sealed class SelectionInfo private constructor(val spans: Any) {
    protected constructor(spans: Array<BackgroundColorSpan>) : this(spans as Any)

    protected constructor(operation: FragmentStateManagerOperation) : this(operation as Any)

    abstract val range: IntRange

    /**
     * A view with alpha 0 that is still VISIBLE counts as INVISIBLE, and no view at all counts as
     * not visible. Any two non-visible states compare as unchanged, so INVISIBLE versus GONE is no
     * change.
     */
    fun isVisibilityUnchanged(): Boolean {
        val op = spans as FragmentStateManagerOperation
        val v = op.fragment.view?.let {
            when {
                it.alpha == 0f && it.visibility == View.VISIBLE -> State.INVISIBLE
                it.visibility == View.INVISIBLE -> State.INVISIBLE
                it.visibility == View.GONE -> State.GONE
                it.visibility == View.VISIBLE -> State.VISIBLE
                else -> throw IllegalArgumentException("Unknown visibility ${it.visibility}")
            }
        }
        return v == op.finalState ||
                (v != State.VISIBLE
                        && op.finalState != State.VISIBLE)
    }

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
