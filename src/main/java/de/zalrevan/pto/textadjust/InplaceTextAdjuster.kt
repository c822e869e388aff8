package de.zalrevan.pto.textadjust

import android.text.Editable
import android.view.MotionEvent
import kotlin.text.Regex

class InplaceTextAdjuster {
    /**
     * selection is a cursor offset into text.
     */
    data class TextWithSelection(
        val text: CharSequence,
        val selection: Int,
    )

    /**
     * A null result from adjust or generateNew leaves the text unchanged. EventReminderGenerator
     * returns null whenever the step did not change.
     */
    interface TextGenerator {
        val acceptSpecs: List<AcceptSpec>

        /**
         * @param startText the text of the [AdjustContext.matchStart]-[AdjustContext.matchEnd] range at start
         * @param currentText the text of the [AdjustContext.matchStart]-[AdjustContext.matchEnd] range in [AdjustContext.text]
         */
        fun adjust(
            startText: String,
            currentText: String,
            startEvent: MotionEvent,
            prevEvent: MotionEvent,
            event: MotionEvent,
            context: AdjustContext,
        ): TextWithSelection?

        fun generateNew(
            startEvent: MotionEvent,
            event: MotionEvent,
            context: AdjustContext,
        ): TextWithSelection?
    }

    data class AdjustContext(
        /** The text buffer. */
        val text: Editable,
        /**
         * The beginning of the match.
         */
        val matchStart: Int,
        /**
         * The end of the match.
         */
        val matchEnd: Int,
        /**
         * The specification for the current match.
         */
        val acceptSpec: AcceptSpec?,
    )

    /**
     * group selects the regex group to use, where 0 is the whole match.
     */
    data class AcceptSpec(
        val regex: Regex,
        val group: Int = 0,
        val length: Int,
    )
}
