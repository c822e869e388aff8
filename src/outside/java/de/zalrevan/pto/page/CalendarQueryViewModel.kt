/*
 * Loads the calendar events in a one-day window through the content resolver and publishes them,
 * sorted by start time and wrapped in Event. It also tracks whether a query is running and the
 * last error thrown.
 */
package de.zalrevan.pto.page

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.zalrevan.pto.page.calendar.CalendarEvent
import de.zalrevan.pto.page.calendar.CalendarQueryHandlerImpl
import de.zalrevan.pto.util.Event
import java.time.ZonedDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch

class CalendarQueryViewModel(application: Application) : AndroidViewModel(application) {

    private val queryHandler = run {
        val resolver = application.contentResolver
        CalendarQueryHandlerImpl(resolver)
    }

    /**
     * Holds Event.HANDLED until the first query publishes.
     */
    private val _eventResults = MutableStateFlow<Event<List<CalendarEvent>>>(Event.HANDLED)
    val eventResults: Flow<Event<List<CalendarEvent>>> get() = _eventResults
    val isQuerying = MutableStateFlow(false)
    private val _currentError = MutableStateFlow<Throwable?>(null)
    val currentError: Flow<Throwable?> get() = _currentError

    private var currentQuery: Job? = null

    fun queryEvents(date: ZonedDateTime) {
        // Cancelling the previous job first keeps an older query from overwriting the results of a
        // newer one.
        currentQuery?.cancel()
        isQuerying.value = true
        // onCompletion clears the flag whether the flow ends normally or with an error. catch
        // stores the error and ends the flow, so events received before a failure are still
        // published. plusDays(1) keeps the local time, so a start at 08:00 ends at 08:00 the next
        // day.
        currentQuery = viewModelScope.launch {
            // events of the whole day starting at the given time, ordered by start time
            _eventResults.value = Event(
                queryHandler.queryEvents(date.toInstant(), date.plusDays(1).toInstant())
                    .onCompletion { isQuerying.value = false }
                    .catch { _currentError.value = it }
                    .toList().sortedBy { it.startTime }
            )
        }
    }
}
