package de.zalrevan.pto.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import de.zalrevan.pto.files.myMapLatest

class AlarmBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Only alarms sent with this action are handled; anything else returns before goAsync, so
        // no pending result is left open.
        if (intent == null || intent.action != "de.zalrevan.pto.reminder.ALARM") return
        val requestCode = intent.getIntExtra("AlarmBroadcastReceiver.ALARM", -1)
        // -1 is the default when the extra is missing, so such intents are ignored.
        if (requestCode == -1) return
        val alarm = WakeupScheduler.AlarmHandle(requestCode)
        val pendingResult = goAsync()

        context.ptoApplication.applicationScope.launch {
            context.ptoApplication.alarmSignal.alarmFlow.emit(alarm)
            // keep the receiver alive until the reminder service has produced a state
            context.ptoApplication.reminderService.reminderState.myMapLatest { it }.first()
        }.invokeOnCompletion {
            // Runs whether the coroutine completes, fails or is cancelled, so the broadcast is
            // always finished.
            pendingResult.finish()
        }
    }

}
