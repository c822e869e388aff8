/*
 * Builds and posts the reminder notifications: the notice ahead of time with a dismiss action, the
 * missed notices and the ringing alarm's notification. All of them start from the private builder,
 * which shows the reminder title, uses the event instant as the shown time and opens the
 * reminder's page on tap. eventText puts the event time before the title in every heading.
 */
package de.zalrevan.pto.reminder

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.R
import de.zalrevan.pto.util.tryNotify
import java.time.ZoneOffset

/** Posts the reminder notifications on the channels PtoApplication creates. */
class AlarmAccessorImpl(override val context: Context) : ReminderNotifier {
    override val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)

    override fun setUpcoming(reminder: ReminderParser.Reminder?) {
        if (reminder == null) {
            notificationManager.cancel(R.id.reminder_notification_upcoming)
            return
        }
        // The whole reminder rides along as a Parcelable extra, so the receiver can tell which one
        // to dismiss.
        val dismissIntent = Intent(context, AlarmBroadcastReceiver::class.java)
            .setAction(AlarmBroadcastReceiver.ACTION_DISMISS_REMINDER)
            .putExtra(AlarmService.EXTRA_REMINDER, reminder)
        val notification = builder("reminder.foreground.upcoming", reminder)
            .setContentTitle(context.getString(R.string.reminder_upcoming_title, eventText(reminder)))
            .addAction(0, context.getText(R.string.reminder_action_dismiss), PendingIntent.getBroadcast(
                context, R.id.reminder_notification_upcoming, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The fixed id keeps at most one upcoming notice, and each call replaces the last.
        notificationManager.tryNotify(R.id.reminder_notification_upcoming, notification)
    }

    override fun notifyMissed(reminder: ReminderParser.Reminder, isLate: Boolean) {
        val notification = builder("reminder.foreground.missed", reminder)
            .setContentTitle(context.getString(
                if (isLate) R.string.reminder_missed_late_title else R.string.reminder_missed_title,
                eventText(reminder)))
            .build()
        // One missed notice per target time, apart from the reminder notifications' ids.
        val id = reminder.targetTime.toEpochSecond(ZoneOffset.UTC).toInt() and 0xffffff or 0xa000000
        notificationManager.tryNotify(id, notification)
    }

    override fun createNotification(channelId: String, reminder: ReminderParser.Reminder): Notification {
        val builder = builder(channelId, reminder).setContentTitle(eventText(reminder))
        // Only this channel gets the full-screen alarm screen, the ongoing flag and the mute and
        // stop actions; other channels keep the shared builder's plain form.
        if (channelId == "reminder.foreground") {
            val alarmIntent = PendingIntent.getActivity(context, R.id.reminder_notification_foreground,
                Intent(context, AlarmActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            builder.setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setFullScreenIntent(alarmIntent, true)
                .addAction(0, context.getText(R.string.reminder_action_mute), serviceIntent(AlarmService.ACTION_MUTE_ALARM))
                .addAction(0, context.getText(R.string.reminder_action_dismiss), serviceIntent(AlarmService.ACTION_STOP_ALARM))
        }
        return builder.build()
    }

    private fun builder(channelId: String, reminder: ReminderParser.Reminder) =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notif_small)
            .setContentText(reminder.title)
            .setWhen(reminder.targetInstant.toEpochMilli())
            .setShowWhen(true)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0,
                MainActivity.createPageIntent(context, reminder.pageDate),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

    private fun serviceIntent(action: String) = PendingIntent.getService(context, 0,
        Intent(context, AlarmService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE)

    private fun eventText(reminder: ReminderParser.Reminder) =
        "@" + reminder.targetTime.format(ReminderParser.TIME_FORMAT) + " " + reminder.title
}
