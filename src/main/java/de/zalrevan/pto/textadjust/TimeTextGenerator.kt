/*
 * Turns vertical drags on a time token into a time shifted by one minute per step, or inserts a
 * fresh time when a drag starts on nothing. adjust parses the time at the start of the matched
 * text, subtracts the step count from it, and passes both the previous and the new time to
 * getTimeText. getTimeText decides on an "@" prefix from the character before the match and, at a
 * line start, from whether the time on the page lies after the current moment. newpageTime is read
 * in that check, so it must be set before a drag for it to have any effect.
 */
package de.zalrevan.pto.textadjust

import android.content.Context
import android.text.Editable
import android.view.MotionEvent
import de.zalrevan.pto.R
import de.zalrevan.pto.reminder.ReminderParser
import de.zalrevan.pto.textadjust.TimeTextGenerator.Companion.AtPrefix
import de.zalrevan.pto.util.toDateTimeOnPage
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

class TimeTextGenerator(context: Context, private val pageDate: LocalDate) :
    InplaceTextAdjuster.TextGenerator {

    /**
     * Pixels of vertical movement per one-minute step.
     */
    private val stepSize: Float = context.resources.getDimensionPixelSize(R.dimen.drag_adjust_step_size)
        .toFloat()

    /**
     * Parsing accepts one-digit minutes such as 9:5, while output from the formatter below always
     * pads minutes to two digits.
     */
    private val parseFormat = DateTimeFormatter.ofPattern("H:m", Locale.getDefault())

    private val formatter = DateTimeFormatter.ofPattern("H:mm", Locale.getDefault())

    var newpageTime: LocalTime = LocalTime.MIDNIGHT

    override fun adjust(
        startText: String,
        currentText: String,
        startEvent: MotionEvent,
        prevEvent: MotionEvent,
        event: MotionEvent,
        context: InplaceTextAdjuster.AdjustContext,
    ): InplaceTextAdjuster.TextWithSelection? {
        // A cancelled gesture leaves the text unchanged.
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) return null

        // Steps are counted from the gesture start, and toInt truncates toward zero, so with a 10
        // px step a move of 15 px down gives step 1 and 15 px up gives step -1.
        val stepBefore = ((prevEvent.y - startEvent.y) / stepSize).toInt()
        val stepNow = ((event.y - startEvent.y) / stepSize).toInt()
        // New text is produced only when the drag crosses a step boundary, not on every move
        // event.
        if (stepNow == stepBefore) return null

        // The time pattern is applied in both cases; only event text keeps what follows the time.
        val isEvent: Boolean = context.acceptSpec == SPEC_EVENT
        val matcher = SPEC_TIME.regex.toPattern().matcher(startText)
        // lookingAt anchors the match at the start of startText, so "@9:30 lunch" splits into
        // "@9:30" and " lunch".
        val matchedTimeAndRest = if (matcher.lookingAt()) {
            val end = matcher.end()
            if (end >= startText.length) {
                startText to ""
            } else {
                val prefix = startText.substring(0, end)
                val suffix = startText.substring(end, startText.length)
                prefix to suffix
            }
        } else null
        if (matchedTimeAndRest != null) {
            val (timeText, restText) = matchedTimeAndRest
            val keptRest = if (isEvent) restText else ""

            // Events always keep the @; otherwise the current prefix is kept until the time
            // crosses the current moment.
            val atPrefix = when {
                isEvent -> AtPrefix.ALWAYS
                currentText.startsWith("@") -> AtPrefix.AUTO_REMOVE
                else -> AtPrefix.AUTO_INSERT
            }

            // Text can pass the regex and still fail to parse, for example 25:70, and that ends
            // the adjustment.
            val startTime = try {
                LocalTime.parse(timeText.removePrefix("@"), parseFormat)
            } catch (e: DateTimeParseException) {
                return null
            }

            // Dragging down moves the time earlier: from 9:30 with stepNow 3 the new time is 9:27.
            // modTime is the time shown at the previous step and is used to detect a crossing of
            // the current moment.
            val modTime = startTime.minusMinutes(stepBefore.toLong())
            val newTime = startTime.minusMinutes(stepNow.toLong())
            val newText = getTimeText(newTime, context.text, context.matchStart, atPrefix, modTime)
            // The cursor goes right after the time, before any kept rest.
            return InplaceTextAdjuster.TextWithSelection(
                selection = newText.length,
                text = newText + keptRest,
            )
        }
        return null
    }

    override fun generateNew(
        startEvent: MotionEvent,
        event: MotionEvent,
        context: InplaceTextAdjuster.AdjustContext,
    ): InplaceTextAdjuster.TextWithSelection? {
        val stepNow = ((event.y - startEvent.y) / stepSize).toInt()
        // Nothing is inserted until the drag covers at least one full step in either direction.
        if (stepNow == 0) return null

        // A new entry always starts at the current time, whatever the direction or distance, using
        // the default AUTO prefix mode.
        val time = LocalTime.now()
        val newText = getTimeText(time, context.text, context.matchStart)
        return InplaceTextAdjuster.TextWithSelection(
            selection = newText.length,
            text = newText,
        )
    }

    override val acceptSpecs: List<InplaceTextAdjuster.AcceptSpec> = ACCEPT_SPECS

    /** The text of a click: the time now, [step] minutes earlier. */
    fun generateText(step: Int): String = formatter.format(LocalTime.now().minusMinutes(step.toLong()))

    /**
     * Builds the time text with a leading space or an @ prefix, depending on what precedes the
     * match in text.
     */
    internal fun getTimeText(
        time: LocalTime,
        text: Editable,
        matchStartIdx: Int,
        atPrefix: AtPrefix = AtPrefix.AUTO,
        modifiedTime: LocalTime? = null,
    ): String {
        val timeText = formatter.format(time)

        // A match at index 0 gets null here, so it is handled like a match right after a newline.
        val charBeforeMatch: Char? = if (matchStartIdx > 0) text[matchStartIdx - 1] else null
        if (atPrefix == AtPrefix.ALWAYS) return "@$timeText"
        if (charBeforeMatch == null || charBeforeMatch == '\n') {
            val now = LocalDateTime.now().let {
                // With AUTO_INSERT the threshold moves one minute later before a time counts as
                // future.
                if (atPrefix == AtPrefix.AUTO_INSERT) it.plusMinutes(1) else it
            }
            val isFuture = time.toDateTimeOnPage(pageDate, newpageTime) > now
            // Without a previous time, wasFuture is false.
            val wasFuture = modifiedTime?.toDateTimeOnPage(pageDate, newpageTime)?.let { it > now } ?: false
            // keep the current prefix unless the time moved across the current time
            if (atPrefix != AtPrefix.AUTO && isFuture == wasFuture) {
                return if (atPrefix == AtPrefix.AUTO_REMOVE) "@$timeText" else timeText
            }
            // In AUTO mode, or once the time has crossed the current moment, a future time gets
            // the @ and a past one does not.
            return if (isFuture) "@$timeText" else timeText
        } else if (charBeforeMatch.isLetterOrDigit()) {
            // After a letter or digit only a separating space is added, never an @.
            return " $timeText"
        } else {
            // After other characters, such as a space or punctuation, the @ is kept only in
            // AUTO_REMOVE mode.
            return when (atPrefix) {
                AtPrefix.ALWAYS -> "@$timeText"
                AtPrefix.AUTO_REMOVE -> "@$timeText"
                else -> timeText
            }
        }
    }

    companion object {
        /**
         * AUTO derives the prefix only from whether the time is in the future; AUTO_INSERT keeps
         * no @ and AUTO_REMOVE keeps the @ until the time crosses the current moment; ALWAYS
         * forces the @.
         */
        enum class AtPrefix { AUTO, AUTO_INSERT, AUTO_REMOVE, ALWAYS }

        /**
         * When a match comes from this spec, adjust treats it as an event.
         */
        private val SPEC_EVENT =
            InplaceTextAdjuster.AcceptSpec(regex = ReminderParser.EVENT_REGEX, length = -2)

        private val SPEC_TIME = InplaceTextAdjuster.AcceptSpec(
            regex = Regex("@?\\d{1,2}:\\d{1,2}"),
            length = 7,
        )

        private val ACCEPT_SPECS = listOf(SPEC_TIME, SPEC_EVENT)
    }
}
