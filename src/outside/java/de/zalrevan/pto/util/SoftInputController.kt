/*
 * Links an edit text's focus and soft keyboard to a presenter's flows, and turns page text into
 * reminders grouped by date. activate starts two coroutines in the caller's scope. One combines
 * startEvent with textTypes and sets whether soft input is wanted. The other combines startEvent
 * with _startEvent and requests focus once per event. isAttached turns attach and detach callbacks
 * into a flow through a conflated channel. updateReminders parses each matching line of a page
 * update and returns a map in which that page's date maps to the new list.
 */
package de.zalrevan.pto.util

import android.view.View
import android.widget.EditText
import de.zalrevan.pto.page.TextTypePresenter
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.reminder.ReminderParser
import de.zalrevan.pto.reminder.ReminderParser.Reminder
import de.zalrevan.pto.reminder.ReminderService
import de.zalrevan.pto.reminder.ReminderService.ReminderState
import de.zalrevan.pto.reminder.UpcomingPageWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import timber.log.Timber
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Collections
import java.util.LinkedHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

class SoftInputController {

    /**
     * Sends true on attach and false on detach into the channel, logging a throwable when the
     * presenter's coroutineScope is non-null; getOrThrow throws if the send fails, such as on a
     * closed channel.
     */
    class AttachListener(
        private val presenter: TextTypePresenter,
        private val channel: SendChannel<Boolean>,
    ) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            presenter.coroutineScope?.let { Timber.tag(it).i(Throwable("attached $v")) }
            channel.trySendBlocking(true).getOrThrow()
        }

        override fun onViewDetachedFromWindow(v: View) {
            presenter.coroutineScope?.let { Timber.tag(it).w(Throwable("detached $v")) }
            channel.trySendBlocking(false).getOrThrow()
        }
    }

    private val isAttachedDelay = { b: Boolean -> 100L.takeIf { b } ?: 0L }

    // Emits the current attach state of the edit text and every later change; false without a view.
    private fun TextTypePresenter.isAttached(editText: EditText?): Flow<Boolean> {
        editText ?: return flowOf(false)
        return flow {
            // Conflated, so a slow collector sees only the latest state and trySendBlocking never
            // waits.
            val channel = Channel<Boolean>(Channel.CONFLATED)
            val listener = AttachListener(this@isAttached, channel = channel)
            // Registering before reading isAttachedToWindow means a change between the two steps
            // is still delivered.
            editText.addOnAttachStateChangeListener(listener)
            try {
                channel.send(editText.isAttachedToWindow)
                emitAll(channel)
            } finally {
                // Runs on completion or cancellation, so the view does not keep the listener after
                // collection stops.
                editText.removeOnAttachStateChangeListener(listener)
            }
        }
    }

    fun CoroutineScope.activate(
        presenter: TextTypePresenter,
        editText: EditText,
    ) {
        launch {
            // collectLatest cancels the previous block when a new pair arrives; for example,
            // (false, true) does nothing, while (true, true) sets soft input wanted and calls
            // showSoftInputFromOnResume.
            presenter.startEvent.combine(presenter.textTypes) { b, t -> b to t }
                .collectLatest { (started, notEncrypted) ->
                    presenter.coroutineScope?.let { Timber.tag(it).v("$started $notEncrypted") }
                    if (started) {
                        presenter.content.setSoftInputWanted(notEncrypted)
                        if (notEncrypted) editText.showSoftInputFromOnResume()
                    }
                }
        }
        launch {
            presenter.startEvent.combine(presenter._startEvent) { b, e -> b to e }
                .collectLatest { (started, event) ->
                    presenter.coroutineScope?.let { Timber.tag(it).v("$started ${event.handled.get()}") }
                    // getAndSet makes each event trigger focus at most once, even if startEvent
                    // emits true again for the same event.
                    if (started && !event.handled.getAndSet(true)) {
                        event.value = null
                        presenter.coroutineScope?.let { Timber.tag(it).d("$event") }
                        editText.requestFocus()
                    }
                }
        }
    }

    private suspend fun updateReminders(
        service: ReminderService,
        preferences: PtoPreferences,
        previousDate: Ref.ObjectRef<Map<LocalDate, List<ReminderParser.Reminder>>>,
        todayData: Map<LocalDate, List<ReminderParser.Reminder>>,
        update: UpcomingPageWatcher.PageUpdate,
    ): Map<LocalDate, List<ReminderParser.Reminder>> {
        // Resets the reminder state to INIT when the previous map lacks the days the service
        // requires.
        if (!service.containsRequiredDays(preferences, previousDate.element)) {
            service._reminderState.value = ReminderState.INIT
        }
        val date = update.date
        val todaysReminders = buildList {
            for (lineStr in update.content.lineSequence()) {
                // Lets cancellation stop parsing a long page between lines.
                coroutineContext.ensureActive()
                val timeMatch = ReminderParser.EVENT_REGEX.find(lineStr) ?: continue
                // Lines whose first group does not parse as a time are skipped.
                val time = try {
                    LocalTime.parse(timeMatch.groupValues[1], ReminderParser.TIME_FORMAT)
                } catch (e: DateTimeParseException) {
                    null
                } ?: continue
                val dateTime = time.toDateTimeOnPage(date, preferences.newpageTime)
                // The tail is parsed from where group 2 starts; the !! throws if that group did
                // not take part in the match.
                val specParts = timeMatch.groups[2]!!
                val (spec, description) = lineStr.parseTail(specParts.range.first)
                // Adds one reminder per spec, so a line with two specs gives two reminders with
                // the same time and description.
                spec.forEach { reminderSpec ->
                    add(Reminder(
                        dateTime,
                        dateTime.atZone(ZoneId.systemDefault()).toInstant(),
                        reminderSpec.duration,
                        reminderSpec.flags,
                        description.trim(),
                        date,
                        lineStr,
                    ))
                }
            }
        }
        // Empty input gives an immutable single-entry map. Otherwise the map is copied in its
        // original order and the date's entry is replaced, leaving todayData unchanged; for
        // example, {d1:[a], d2:[b]} with date d1 gives {d1:new, d2:[b]}.
        val possiblyUpdatedData = if (todayData.isEmpty()) {
            Collections.singletonMap(date, todaysReminders)
        } else {
            LinkedHashMap(todayData).apply { put(date, todaysReminders) }
        }
        return possiblyUpdatedData
    }
}
