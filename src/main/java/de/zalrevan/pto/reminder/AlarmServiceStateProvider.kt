/*
 * Holds the alarm state in a state flow: the setter replaces it wholesale, setMuted edits it
 * atomically, and readers observe it through alarmState.
 */
package de.zalrevan.pto.reminder

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AlarmServiceStateProvider {
    private val _alarmState = MutableStateFlow<AlarmState>(AlarmState.Stopped)
    val alarmState: StateFlow<AlarmState> = _alarmState

    /** Set by AlarmService; AlarmActivity follows it through [alarmState]. */
    var state: AlarmState
        get() = _alarmState.value
        set(value) {
            _alarmState.value = value
        }

    fun setMuted() {
        // Muting applies only while started, so a mute arriving after Stopped leaves the state
        // unchanged.
        _alarmState.update { if (it is AlarmState.Started) it.copy(isMuted = true) else it }
    }

    sealed class AlarmState {
        data object Stopped : AlarmState()
        data class Started(
            val reminder: ReminderParser.Reminder,
            val isMuted: Boolean,
        ) : AlarmState()
    }

}
