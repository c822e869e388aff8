package de.zalrevan.pto.page.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.zalrevan.pto.PasteApplication
import de.zalrevan.pto.util.Event
import java.time.ZoneId
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.newSingleThreadContext

class CalendarQueryViewModel(
    private val queryHandler: CalendarQueryHandlerImpl,
    private val preferencesRepository: PreferenceRepository,
    private val timeZone: () -> ZoneId,
    private val computeContext: CoroutineContext,
) : ViewModel() {

    private val _eventResults = MutableStateFlow<Event<List<CalendarEvent>, Throwable>>(Event.HANDLED)
    val eventResults get() = _eventResults.asStateFlow()

    /**
     * It is public and mutable so onQueryEventsError can reset it.
     */
    val isQuerying = MutableStateFlow(false)

    private val _currentError = MutableStateFlow<Throwable?>(null)

    val currentError get() = _currentError.asStateFlow()

    /**
     * Null until a query has been started.
     */
    private var currentQuery: Job? = null

    companion object {
        val Factory = viewModelFactory {
            initializer {
                val app = (this[APPLICATION_KEY] as PasteApplication)
                CalendarQueryViewModel(
                    CalendarQueryHandlerImpl(app.contentResolver),
                    app.preferencesRepository,
                    timeZone = { ZoneId.of(TimeZone.getDefault().id) },
                    computeContext = newSingleThreadContext("CalendarQuery"),
                )
            }
        }
    }

}
