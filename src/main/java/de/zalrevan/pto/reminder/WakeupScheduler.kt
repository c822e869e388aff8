/*
 * Describes how reminders get the app woken: an AlarmManager together with a PendingIntent for
 * each alarm handle. Wakeup is a plain data class, so its equality and copy come from its four
 * fields.
 */
package de.zalrevan.pto.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import java.time.Instant
import kotlin.time.Duration

/** Sets alarms that wake the app: [AlarmBroadcastReceiver] gets each as an [AlarmHandle]. */
interface WakeupScheduler {
    val alarmManager: AlarmManager

    /** [exactWakeup] marks a zero-window alarm that wakes the device. */
    fun getPendingIntent(handle: AlarmHandle, exactWakeup: Boolean = false): PendingIntent?

    /** A handle for an alarm; its request code alone identifies it. */
    data class AlarmHandle(val requestCode: Int)

    /** Value type: two wakeups are equal only when instant, window, exact and wakeDevice all match. */
    data class Wakeup(
        val instant: Instant,
        val window: Duration,
        val exact: Boolean,
        val wakeDevice: Boolean,
    )
}
