/*
 * A shared flow with no replay on which the broadcast receiver announces fired alarms.
 */
package de.zalrevan.pto.reminder

import kotlinx.coroutines.flow.MutableSharedFlow

class AlarmSignal {
    val alarmFlow = MutableSharedFlow<WakeupScheduler.AlarmHandle?>()
}
