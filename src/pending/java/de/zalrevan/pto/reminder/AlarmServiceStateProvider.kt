package de.zalrevan.pto.reminder

class AlarmServiceStateProvider {
    /**
     * Either no alarm, or one started for a reminder, possibly muted.
     */
    sealed class AlarmState {
        data object Stopped : AlarmState()
        data class Started(
            val reminder: ReminderParser.Reminder,
            val isMuted: Boolean,
        ) : AlarmState()
    }
}
