/*
 * Runs one-day calendar queries for the UI and exposes the sorted results, a busy flag and the
 * latest error as state flows. queryEvents cancels any running query and launches a new one on
 * computeContext, collecting the handler's flow into a list. A day saved in requestedDate is
 * queried only after onPermissionResult reports a grant. Factory gives each view model its own
 * handler and query thread.
 */
package de.zalrevan.pto.page.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.util.Event
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class CalendarQueryViewModel(
    private val queryHandler: CalendarQueryHandlerImpl,
    @Suppress("unused") private val preferencesRepository: PreferencesRepository,
    private val timeZone: () -> ZoneId,
    private val computeContext: CoroutineContext,
) : ViewModel() {

    /**
     * The initial value is Event.HANDLED, unchecked-cast to the list type.
     */
    @Suppress("UNCHECKED_CAST")
    private val _eventResults = MutableStateFlow(Event.HANDLED as Event<List<CalendarEvent>>)
    val eventResults get() = _eventResults.asStateFlow()

    /**
     * Set true when a query starts; onCompletion resets it on success, failure or cancellation.
     */
    val isQuerying = MutableStateFlow(false)

    /**
     * Internal so that onQueryEventsError can also write it.
     */
    internal val _currentError = MutableStateFlow<Throwable?>(null)

    val currentError get() = _currentError.asStateFlow()

    var currentQuery: Job? = null

    /** The day to query once the calendar permission is answered. */
    var requestedDate: LocalDate? = null

    fun onPermissionResult(granted: Boolean) {
        // The date is cleared before querying, so a repeated result does nothing, and a denial
        // simply discards it.
        val date = requestedDate ?: return
        requestedDate = null
        if (granted) queryEvents(date.atStartOfDay(timeZone()))
    }

    fun queryEvents(date: ZonedDateTime) {
        currentQuery?.cancel()
        isQuerying.value = true
        // plusDays follows the zone's rules, so across a daylight-saving change the span is 23 or
        // 25 hours. After a failure, catch records the error and the list keeps whatever was
        // emitted before it. Sorting is needed because the handler groups events by calendar.
        currentQuery = viewModelScope.launch(computeContext) {
            // events of the whole day starting at the given time, ordered by start time
            _eventResults.value = Event(
                queryHandler.queryEvents(date.toInstant(), date.plusDays(1).toInstant())
                    .onCompletion { isQuerying.value = false }
                    .catch { _currentError.value = it }
                    .toList().sortedBy { it.startTime }
            )
        }
    }

    companion object {
        val Factory = viewModelFactory {
            initializer {
                // This cast requires the application class to be PtoApplication.
                val app = this[APPLICATION_KEY] as PtoApplication
                // Each view model gets its own dedicated query thread.
                val queryContext = newSingleThreadContext("CalendarQuery")
                CalendarQueryViewModel(
                    CalendarQueryHandlerImpl(app.contentResolver),
                    app.preferencesRepository,
                    timeZone = { ZoneId.of(TimeZone.getDefault().id) },
                    computeContext = queryContext,
                ).apply {
                    // the query thread ends when the view model is cleared
                    addCloseable(queryContext)
                }
            }
        }
    }

}
