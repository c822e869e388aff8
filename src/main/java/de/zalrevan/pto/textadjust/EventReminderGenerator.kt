/*
 * Turns vertical drag distance into whole steps that shift the number of one reminder in an event
 * text matched by ReminderParser.EVENT_REGEX. adjust parses both the text at gesture start and the
 * current text. It uses the cursor position to choose which reminder to edit or where to insert a
 * new one. It then recomputes that value from the start text plus the step and reformats the event
 * with formatReminder. Because the value always derives from the start text, the result depends
 * only on the total drag and not on how many calls came before. generateNew returns null, so this
 * generator only edits existing matches.
 */
package de.zalrevan.pto.textadjust

import android.content.Context
import android.text.Selection
import android.view.MotionEvent
import de.zalrevan.pto.R
import de.zalrevan.pto.page.content.EventContent
import de.zalrevan.pto.reminder.ReminderParser
import de.zalrevan.pto.reminder.ReminderParser.Companion.formatReminder
import de.zalrevan.pto.reminder.ReminderParser.Companion.parseEventTextType
import java.time.LocalTime
import de.zalrevan.pto.textadjust.InplaceTextAdjuster.AcceptSpec
import de.zalrevan.pto.textadjust.InplaceTextAdjuster.AdjustContext
import de.zalrevan.pto.textadjust.InplaceTextAdjuster.TextGenerator
import de.zalrevan.pto.textadjust.InplaceTextAdjuster.TextWithSelection

class EventReminderGenerator(context: Context) : TextGenerator {

    /**
     * Pixels of vertical drag per step, taken from the same dimension LinearDragStepAdjustHandler
     * uses.
     */
    private val stepSize = context.resources.getDimensionPixelSize(R.dimen.drag_adjust_step_size).toFloat()

    override val acceptSpecs get() = ACCEPT_SPECS

    override fun generateNew(
        startEvent: MotionEvent,
        event: MotionEvent,
        context: AdjustContext,
    ) = null

    /** The text of a click: a new event at the time now. */
    fun generateText(step: Int): String =
        formatReminder(EventContent(LocalTime.now().minusMinutes(step.toLong()), emptyList(), ""), 0).first

    override fun adjust(
        startText: String,
        currentText: String,
        startEvent: MotionEvent,
        prevEvent: MotionEvent,
        event: MotionEvent,
        context: AdjustContext,
    ): TextWithSelection? {
        val text = context.text
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) return null
        // toInt truncates toward zero: with a 20 px step, 45 px gives 2, -45 px gives -2, and
        // anything from -19 to 19 px gives 0.
        val prevStep = ((prevEvent.y - startEvent.y) / stepSize).toInt()
        val step = ((event.y - startEvent.y) / stepSize).toInt()
        // Text is rewritten only when the drag crosses a step boundary.
        if (prevStep == step) return null
        val startMatch = ReminderParser.EVENT_REGEX.matchEntire(startText) ?: return null
        val startEventText = startMatch.parseEventTextType(0) ?: return null
        val match = ReminderParser.EVENT_REGEX.matchEntire(currentText) ?: return null
        val selection = Selection.getSelectionStart(text)
        // The cursor is made relative to the match start so the parser receives an offset inside
        // the matched text.
        val eventText = match.parseEventTextType(selection - context.matchStart) ?: return null
        val reminders = eventText.eventContent.reminders
        var reminderSelection = eventText.reminderSelection
        val startReminders = startEventText.eventContent.reminders
        // More reminders now than at the start means an earlier call already inserted one. That
        // reminder is then edited in place, starting from "-0m".
        val isAddingReminder = startReminders.size < reminders.size
        // true if a new reminder gets inserted at reminderSelection instead of replacing one
        var isEndAppend = false
        if (isAddingReminder) {
            if (reminderSelection !in reminders.indices) {
                return null
            }
        } else if (reminderSelection >= 0 && startReminders.singleOrNull() != ""
            && text.getOrNull(selection - 1)?.isWhitespace() == true
            && text.getOrNull(selection)?.isWhitespace() == true
        ) {
            // cursor surrounded by whitespace: insert after the selected reminder
            isEndAppend = true
            // For example, with the cursor on reminder 1 of 2, the new reminder is inserted at
            // index 2, at the end of the list.
            reminderSelection += 1
            reminderSelection = reminderSelection.coerceAtMost(reminders.size)
        } else {
            if (startReminders.singleOrNull() != "") {
                // When the cursor is at or before the first reminder and that reminder is only a
                // flag, the flag is the one edited; it gets a "-0m" prefix further down.
                if (reminderSelection <= 0
                    && startReminders.firstOrNull()?.let { ReminderParser.FLAG_REGEX.matches(it) } == true
                ) {
                    reminderSelection = 0
                } else {
                    // A selection past the list means appending at the end, and a negative one is
                    // clamped to index 0.
                    isEndAppend = reminderSelection !in reminders.indices
                    reminderSelection = reminderSelection.coerceAtLeast(0)
                }
            } else {
                // A start text with a single empty reminder always edits index 0.
                reminderSelection = 0
            }
        }
        check(isEndAppend || reminderSelection in reminders.indices) {
            "reminderSelection out of bounds: $reminderSelection not in ${reminders.indices}"
        }
        val startReminder = if (!isAddingReminder && !isEndAppend) {
            startReminders[reminderSelection].let {
                // Empty or flag-only reminders get "-0m" in front so that REGEX_REMINDER_SPEC can
                // match them.
                if (it.isEmpty() || ReminderParser.FLAG_REGEX.matches(it)) "-0m$it" else it
            }
        } else {
            "-0m"
        }
        val currentReminder = if (!isEndAppend) reminders[reminderSelection] else "-0m"
        val startMatchResult = REGEX_REMINDER_SPEC.matchEntire(startReminder) ?: return null
        val currentMatchResult = REGEX_REMINDER_SPEC.matchEntire(currentReminder)
        // An unmatched current reminder counts as 0 and takes the start sign, so the first rewrite
        // is never skipped for lack of a value.
        val currentTime = currentMatchResult?.groupValues?.get(2)?.toIntOrNull() ?: 0
        var sign = startMatchResult.groupValues[1]
        val currentSign = currentMatchResult?.groupValues?.get(1) ?: sign
        val suffix = startMatchResult.groupValues[3]

        var newTime = startMatchResult.groupValues[2].toIntOrNull() ?: return null
        when {
            // A "+" value moves against the drag: with step 3, "-5m" becomes "-8m" and "+5m"
            // becomes "+2m".
            sign.startsWith("+") -> newTime -= step
            else -> newTime += step
        }
        when {
            // Prefixes other than a bare "+" or "-" stop at 0. Bare signs flip instead: "+2m" with
            // step 5 gives -3, which becomes "-3m".
            sign != "+" && sign != "-" -> {
                if (newTime < 0) {
                    newTime = 0
                }
            }

            newTime < 0 -> {
                sign = if (sign == "+") "-" else "+"
                newTime = -newTime
            }
        }
        // Skip the rewrite if the value and its sign equal what the text already shows.
        if (newTime == currentTime && sign == currentSign) return null
        val newReminderText = "${sign}$newTime$suffix"

        val newEventText = eventText.eventContent.run {
            copy(
                reminders = reminders.toMutableList().apply {
                    if (isEndAppend) {
                        if (reminderSelection !in 0..size) {
                            throw IndexOutOfBoundsException(
                                "cannot insert at $reminderSelection in list of length $size"
                            )
                        }
                        add(reminderSelection, newReminderText)
                    } else {
                        set(reminderSelection, newReminderText)
                    }
                }
            )
        }
        // The selection index is clamped into the new list. A null selection from formatReminder
        // puts the cursor at the end of the text.
        val (newText, newSelection) =
            formatReminder(newEventText, reminderSelection.coerceIn(newEventText.reminders.indices))
        return TextWithSelection(newText, newSelection ?: newText.length)
    }

    companion object {
        /**
         * The groups are the prefix or sign, the digits, and a unit d, h, m or s with an optional
         * ? or !: for example, "-15m" splits into "-", "15" and "m".
         */
        val REGEX_REMINDER_SPEC = Regex("""^(.*?)(\d+)([dhms][?!]?)$""")
        val ACCEPT_SPECS: List<AcceptSpec> = listOf(AcceptSpec(ReminderParser.EVENT_REGEX, length = -2))
    }
}
