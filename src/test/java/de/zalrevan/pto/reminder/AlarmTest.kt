/*
 * Runs an alarm through AlarmService and AlarmActivity. The service is driven by hand with
 * onStartCommand, and its state is read from the app's shared alarmState. The activity's buttons
 * are checked through the service intents they start. The mute and stop intents are taken from
 * Robolectric's queue of started services and replayed to the same service instance.
 */
package de.zalrevan.pto.reminder

import android.content.Intent
import android.view.View
import android.widget.TextView
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.R
import de.zalrevan.pto.reminder.AlarmServiceStateProvider.AlarmState
import de.zalrevan.pto.waitFor
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val time = LocalDateTime.of(2024, 5, 3, 7, 5)
    /**
     * A reminder due at 7:05 on 3 May 2024 with zero lead time. The same object is later compared
     * with the state, so equality decides the waits.
     */
    private val reminder = ReminderParser.Reminder(time, time.atZone(ZoneId.systemDefault()).toInstant(),
        Duration.ZERO, "!", "Wake up", LocalDate.of(2024, 5, 3))

    private val alarmState = (RuntimeEnvironment.getApplication() as PtoApplication).alarmServiceStateProvider.alarmState

    /**
     * Drains every started-service intent queued so far; the queue empties as it is read, so each
     * call sees only new ones.
     */
    private fun startedServices() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList()

    @Test
    fun alarmRingsAndIsMutedAndStoppedFromItsScreen() {
        val service = Robolectric.buildService(AlarmService::class.java).create().get()
        service.onStartCommand(Intent(AlarmService.ACTION_ALARM).putExtra(AlarmService.EXTRA_REMINDER, reminder), 0, 1)
        waitFor { alarmState.value == AlarmState.Started(reminder, false) }

        val activity = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        // The title shows the time with an "@" and no leading zero on the hour.
        waitFor { activity.findViewById<TextView>(R.id.alarmTitle).text == "@7:05" }
        assertEquals("Wake up", activity.findViewById<TextView>(R.id.alarmMessage).text)

        // the screen's buttons go to the service
        activity.findViewById<View>(R.id.muteButton).performClick()
        // The button only starts a service intent, so the test passes it to the service itself.
        // Started's second field turns true once the alarm is muted.
        val mute = startedServices().single { it.action == AlarmService.ACTION_MUTE_ALARM }
        service.onStartCommand(mute, 0, 2)
        waitFor { alarmState.value == AlarmState.Started(reminder, true) }

        activity.findViewById<View>(R.id.dismissButton).performClick()
        val stop = startedServices().single { it.action == AlarmService.ACTION_STOP_ALARM }
        service.onStartCommand(stop, 0, 3)
        // Stopping moves the state to Stopped and must also close the alarm screen.
        waitFor { alarmState.value == AlarmState.Stopped && activity.isFinishing }
    }
}
