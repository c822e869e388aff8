/*
 * Merges the next loud reminder, the alarm service's state and a minute tick into one status. The
 * tick is primed by onStart so combine can emit at once rather than after the first minute, and
 * every tick re-checks whether the notify instant has passed. stateIn starts at None and runs the
 * upstream only while the flow is collected.
 */
package de.zalrevan.pto.reminder

import de.zalrevan.pto.preferences.MinuteTicker
import de.zalrevan.pto.util.TimeProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/** Whether a loud reminder is still to come, checked again every minute, or rings now. */
class ReminderStatusPresenter(
    scope: CoroutineScope,
    reminderService: ReminderService,
    minuteTicker: MinuteTicker,
    timeProvider: TimeProvider,
    alarmServiceStateProvider: AlarmServiceStateProvider,
) {
    sealed class ReminderStatus {
        data object None : ReminderStatus()
        data class Upcoming(val reminder: ReminderParser.Reminder) : ReminderStatus()
        data class Ringing(val reminder: ReminderParser.Reminder) : ReminderStatus()
    }

    val reminderStatus: StateFlow<ReminderStatus> = combine(
        reminderService.nextLoudReminder,
        alarmServiceStateProvider.alarmState,
        minuteTicker.ticker.onStart { emit(Unit) },
    ) { reminder, alarmState, _ ->
        val notifyAt = reminder?.reminderInstant
        when {
            // a ringing alarm is no longer upcoming
            alarmState is AlarmServiceStateProvider.AlarmState.Started -> ReminderStatus.Ringing(alarmState.reminder)
            // A notify instant equal to now already counts as past, so the status drops to None.
            notifyAt != null && notifyAt.isAfter(timeProvider.nowInstant()) -> ReminderStatus.Upcoming(reminder)
            else -> ReminderStatus.None
        }
    }.stateIn(scope, SharingStarted.WhileSubscribed(), ReminderStatus.None)
}
