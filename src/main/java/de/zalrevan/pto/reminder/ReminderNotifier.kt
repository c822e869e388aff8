/*
 * Declares the notification side of reminders as an interface: a context and a notification
 * manager plus three posting calls, which AlarmAccessorImpl implements.
 */
package de.zalrevan.pto.reminder

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Posts the notifications of reminders. */
interface ReminderNotifier {
    val context: Context
    val notificationManager: NotificationManagerCompat

    /** Shows the next ringing reminder ahead of time, or removes that notice with null. */
    fun setUpcoming(reminder: ReminderParser.Reminder?)

    /** [isLate]: the reminder was found too late to notify; else it rang unanswered. */
    fun notifyMissed(reminder: ReminderParser.Reminder, isLate: Boolean)

    /**
     * Builds the notification without posting it; the caller decides how it is shown.
     */
    fun createNotification(channelId: String, reminder: ReminderParser.Reminder): Notification
}
