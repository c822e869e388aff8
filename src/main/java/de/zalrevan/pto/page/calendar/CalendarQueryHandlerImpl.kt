/*
 * Reads events from the Android calendar provider as Kotlin flows. calendarsFlow lists every
 * calendar id, and queryEvents feeds each id in turn into eventsFromCalendar, which queries that
 * calendar's events in a range. All-day events are matched against whole UTC days, while timed
 * events are matched against the exact instants. Each flow is cold, so the provider is queried
 * again every time it is collected.
 */
package de.zalrevan.pto.page.calendar

import android.content.ContentResolver
import android.provider.CalendarContract
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class CalendarQueryHandlerImpl(
    private val contentResolver: ContentResolver,
) {

    /**
     * If the provider returns no cursor, the flow emits nothing. flowOn moves only this
     * calendar-id query onto the IO dispatcher.
     */
    val calendarsFlow: Flow<Long> = flow {
        contentResolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null)
            ?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Column 0 is _ID, the only column in CALENDAR_PROJECTION.
                    val calendarId = cursor.getLong(0)

                    emit(calendarId)
                }
            }
    }.flowOn(Dispatchers.IO)

    /** The events of every calendar that overlap [startTime]..[endTime]. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun queryEvents(startTime: Instant, endTime: Instant): Flow<CalendarEvent> = calendarsFlow.flatMapConcat {
        // flatMapConcat drains one calendar's events before starting the next, so results come out
        // grouped by calendar. allDayDate is the local date of startTime; for example, 23:30 at
        // UTC+2 keeps that local day, even though it is 21:30 UTC.
        eventsFromCalendar(it, startTime, endTime, startTime.atZone(ZoneId.systemDefault()).toLocalDate())
    }

    /**
     * This flow has no flowOn of its own, so its event query runs in the context of whoever
     * collects it.
     */
    fun eventsFromCalendar(
        calendarId: Long,
        startTime: Instant,
        endTime: Instant,
        allDayDate: LocalDate,
    ): Flow<CalendarEvent> = flow {
        val allDayZoneOffset = ZoneOffset.UTC // all-day events are always in UTC
        // The two all-day bounds are that date's UTC midnight and the next one, exactly 86,400,000
        // ms apart.
        val allDayExpectedStartTime = allDayDate.atStartOfDay(allDayZoneOffset).toInstant().toEpochMilli()
        val allDayExpectedEndTime = allDayDate.atStartOfDay(allDayZoneOffset).plusDays(1).toInstant().toEpochMilli()

        val fromDate = startTime.toEpochMilli()
        // Both comparisons are strict, so a timed event ending exactly at fromDate, or starting
        // exactly at toDate, is not selected.
        val toDate = endTime.toEpochMilli()

        // events overlapping the requested range; all-day events are matched against the UTC day
        val selection = "(calendar_id = $calendarId AND CASE WHEN allDay THEN " +
            "dtstart < $allDayExpectedEndTime AND dtend > $allDayExpectedStartTime " +
            "ELSE dtstart < $toDate AND dtend > $fromDate END)"

        // A null cursor yields an empty flow, and use closes the cursor even if collection is
        // cancelled mid-loop.
        contentResolver.query(
            /* uri = */ CalendarContract.Events.CONTENT_URI,
            /* projection = */ EVENT_PROJECTION,
            /* selection = */ selection,
            /* selectionArgs = */ null,
            /* sortOrder = */ null,
        )?.use { eventCursor ->
            while (eventCursor.moveToNext()) {
                // The column indexes follow EVENT_PROJECTION's order. A null title becomes an
                // empty string, and any nonzero allDay value counts as true.
                val event = CalendarEvent(
                    title = eventCursor.getString(0).orEmpty(),
                    startTime = Instant.ofEpochMilli(eventCursor.getLong(1)),
                    endTime = Instant.ofEpochMilli(eventCursor.getLong(2)),
                    allDay = eventCursor.getInt(3) != 0
                )
                // The cursor stays open while each emitted event is handled downstream.
                emit(event)
            }
        }
    }

    companion object {
        private val CALENDAR_PROJECTION = arrayOf(
                CalendarContract.Calendars._ID,
        )
        /**
         * Reordering these columns would break the index-based reads in eventsFromCalendar.
         */
        private val EVENT_PROJECTION = arrayOf(
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,
        )
    }

}
