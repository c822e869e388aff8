package de.zalrevan.pto.page.calendar

import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears isQuerying and reports the error once an event query has failed.
 */
internal fun CalendarQueryViewModel.onQueryEventsError(collector: FlowCollector<CalendarEvent>, e: Throwable?) {
    isQuerying.value = false
    _currentError.value = e
}
