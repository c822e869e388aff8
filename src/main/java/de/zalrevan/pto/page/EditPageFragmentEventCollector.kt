/*
 * Routes one-shot UI events from the edit page's view model into the fragment: calendar events
 * become text inserted at the cursor, start events open dialogs, change page, open links, insert a
 * time or copy text, and errors become dialogs. Each Event is consumed by setting its handled flag
 * before its value is read and then clearing the value, so an event delivered again to a new
 * collection is ignored. The collectors act only through the fragment passed in, so they read and
 * change its views, dialogs and view model directly.
 */
package de.zalrevan.pto.page

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import de.zalrevan.pto.R
import de.zalrevan.pto.page.calendar.CalendarEvent
import de.zalrevan.pto.page.content.LinkEditDialogFragment
import de.zalrevan.pto.page.content.TextType
import de.zalrevan.pto.page.content.TimePickerDialogFragment
import de.zalrevan.pto.reminder.EventEditDialogFragment
import de.zalrevan.pto.util.Event
import de.zalrevan.pto.util.tryStartActivity
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class EditPageFragmentEventCollector(
    private val fragment: EditPageFragment,
) : FlowCollector<Event<List<CalendarEvent>>> {

    override suspend fun emit(value: Event<List<CalendarEvent>>): Unit = with(fragment) {
        value.let {
            // getAndSet returns the previous flag, so only the first collector to reach this line
            // proceeds and any later delivery returns here.
            if (it.handled.getAndSet(true)) return
            val list = it.value!!
            it.value = null

            // Suspends until the fragment reports its content loaded; editText and snackBar are
            // dereferenced with !! after this point.
            awaitContentLoaded()

            val otherHelper = this.viewModel.preferencesRepository
            // Takes one snapshot of the current preferences; only newpageTime is read from it
            // below.
            val reportCallbacks = otherHelper.preferencesFlow.first()

            if (list.isEmpty()) {
                snackBar!!.showText(
                    getText(R.string.add_events_no_events_in_calendar),
                    4.toDuration(DurationUnit.SECONDS),
                )
            } else {
                // "H:mm" drops the leading zero of the hour, so 09:05 prints as 9:05.
                val timePattern = DateTimeFormatter.ofPattern("H:mm")

                val zoneId = ZoneId.systemDefault()
                val formattedEvents = list.mapNotNull { calendarEvent ->
                    val startTime: Instant = calendarEvent.startTime
                    val allDay: Boolean = calendarEvent.allDay
                    val title: String = calendarEvent.title
                    val startTimeZoned = startTime.atZone(zoneId)
                    val endTimeZoned = calendarEvent.endTime.atZone(zoneId)
                    // Examples with newpageTime 04:00 and currentDate as today: a timed event
                    // starting today at 9:30 gives "@9:30 Title"; one ending tomorrow at 01:00
                    // gives "+ 1:00 end: Title"; an all-day event gives "+ Title"; a blank title
                    // on an unmatched event gives null, which mapNotNull drops.
                    when {
                        !allDay && startTimeZoned.toLocalDate() == currentDate ->
                            "\n@${timePattern.format(startTimeZoned.toLocalTime())} $title\n"

                        // an end before the new page time still belongs to the previous day's page
                        !allDay && endTimeZoned.toLocalDateTime()
                            .let {
                                if (it.toLocalTime() < reportCallbacks.newpageTime) {
                                    it.toLocalDate() == currentDate.plusDays(1)
                                } else {
                                    it.toLocalDate() == currentDate
                                }
                            } ->
                            "\n+ ${timePattern.format(endTimeZoned.toLocalTime())} end: $title\n"

                        title.isNotBlank() -> "\n+ $title\n"
                        else -> null
                    }
                }.joinToString("")
                // Inserts at the selection start and leaves any selected text in place.
                editText!!.apply { text!!.insert(selectionStart, formattedEvents) }
            }
        }
    }
}

internal class EditPageFragmentStartEventCollector(
    private val fragment: EditPageFragment,
) : FlowCollector<Event<StartEvent>> {

    override suspend fun emit(value: Event<StartEvent>): Unit = with(fragment) {
        if (value.handled.getAndSet(true)) return
        val startEvent = value.value!!
        value.value = null

        when (startEvent) {
            is StartEvent.LinkEditor -> {
                val textTypes = startEvent.textTypes
                // The tag check keeps a second link dialog from opening while one is already
                // shown.
                if (childFragmentManager.findFragmentByTag("linkEdit") == null) {
                    // prefer an existing link, otherwise use the current selection
                    val type = textTypes.firstOrNull { it is TextType.Link }
                        ?: textTypes.firstOrNull { it is TextType.Selection }
                    val dialog = LinkEditDialogFragment()
                    dialog.arguments = Bundle().apply {
                        // A link prefills both text and target, any other type prefills only its
                        // source, and with no type nothing is prefilled and a null textType is
                        // stored.
                        when (type) {
                            is TextType.Link -> {
                                putString("text", type.text)
                                putString("target", type.uri)
                            }
                            null -> Unit
                            else -> putString("text", type.source)
                        }
                        putParcelable("textType", type)
                    }
                    dialog.show(childFragmentManager, "linkEdit")
                }
            }

            is StartEvent.TimeEditor -> {
                val type = startEvent.type
                if (childFragmentManager.findFragmentByTag("timePicker") == null) {
                    val initialTime = type.time
                    val dialog = TimePickerDialogFragment()
                    dialog.arguments = Bundle().apply {
                        // The time travels as seconds since midnight, so 13:45 is stored as 49500.
                        putInt("secondOfDay", initialTime.toSecondOfDay())
                        putParcelable("textType", type)
                    }
                    dialog.show(childFragmentManager, "timePicker")
                }
            }

            is StartEvent.EventEditor -> {
                val textType = startEvent.event
                if (childFragmentManager.findFragmentByTag("eventEdit") == null) {
                    val dialog = EventEditDialogFragment()
                    dialog.arguments = Bundle().apply {
                        putParcelable("event_edit_fragment.textType", textType)
                    }
                    dialog.show(childFragmentManager, "eventEdit")
                }
            }

            is StartEvent.Date -> {
                (parentFragment as PtoPagerFragment).goToPage(startEvent.date)
            }

            is StartEvent.Link -> {
                val intent = Intent(Intent.ACTION_VIEW, startEvent.uri)
                // If no activity can open the link, the message passed back is shown in an alert
                // with only an OK button.
                requireContext().tryStartActivity(intent) { message ->
                    AlertDialog.Builder(requireContext()).setTitle(R.string.open_link_error_title)
                        .setMessage(message).setPositiveButton(android.R.string.ok, null).show()
                }
            }

            StartEvent.InsertTime -> {
                val view = editText
                if (view != null) {
                    // A selection made backwards starts after its end.
                    val selectionStart = minOf(view.selectionStart, view.selectionEnd)
                    val editableText = view.editableText
                    val selectionEnd = maxOf(view.selectionStart, view.selectionEnd)
                    val generator = timeTextGenerator!!
                    editableText.replace(
                        selectionStart,
                        selectionEnd,
                        generator.getTimeText(LocalTime.now(), editableText, selectionStart),
                    )
                }
            }

            is StartEvent.SetClipboardText -> {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(null, startEvent.text))
                // Unlike the calendar path, a missing snackBar only skips the confirmation; the
                // clipboard is already set.
                snackBar?.showText(
                    getText(R.string.editor_action_link_copied_to_clipboard_message),
                    1500.toDuration(DurationUnit.MILLISECONDS),
                )
            }
        }
    }
}

internal class EditPageFragmentErrorCollector(
    private val fragment: EditPageFragment,
) : FlowCollector<Throwable?> {

    override suspend fun emit(value: Throwable?) {
        // A null value means no current error, so nothing is shown.
        if (value != null) {
            fragment.buildErrorDialog(R.string.calendarquery_error_title, value).show()
        }
    }
}
