/*
 * Handles two broadcasts: a dismiss action that marks the reminder in the intent as dismissed
 * through the reminder state repository, and an alarm action that emits its request code as an
 * alarm handle on the application's alarm signal. Both paths call goAsync and finish the pending
 * result only when the launched coroutine completes.
 */
package de.zalrevan.pto.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.first
import androidx.core.content.IntentCompat
import de.zalrevan.pto.ptoApplication
import kotlinx.coroutines.launch

class AlarmBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == ACTION_DISMISS_REMINDER) {
            val reminder = IntentCompat.getParcelableExtra(intent, AlarmService.EXTRA_REMINDER,
                ReminderParser.Reminder::class.java) ?: return
            // goAsync must be called before onReceive returns, and finish sits in
            // invokeOnCompletion so it runs even if the coroutine fails or is cancelled.
            val pendingResult = goAsync()
            context.ptoApplication.applicationScope.launch {
                context.ptoApplication.reminderStateRepository.dismiss(reminder)
            }.invokeOnCompletion { pendingResult.finish() }
            return
        }
        if (intent == null || intent.action != "de.zalrevan.pto.reminder.ALARM") return
        val requestCode = intent.getIntExtra("AlarmBroadcastReceiver.ALARM", -1)
        // -1 is the default for a missing extra, so an alarm intent without a request code is
        // ignored.
        if (requestCode == -1) return
        val alarm = WakeupScheduler.AlarmHandle(requestCode)
        val pendingResult = goAsync()

        context.ptoApplication.applicationScope.launch {
            context.ptoApplication.alarmSignal.alarmFlow.emit(alarm)
            // keep the receiver alive until the reminder service has produced a state
            context.ptoApplication.reminderService.state.first()
        }.invokeOnCompletion {
            pendingResult.finish()
        }
    }

    companion object {
        /** From the upcoming-reminder notification: that reminder is not to notify. */
        const val ACTION_DISMISS_REMINDER = "de.zalrevan.pto.reminder.DISMISS"
    }

}
