/*
 * An immutable record of one calendar entry's title, time span and all-day flag.
 */
package de.zalrevan.pto.page.calendar

import java.time.Instant

data class CalendarEvent(val title: String, val startTime: Instant, val endTime: Instant, val allDay: Boolean)
