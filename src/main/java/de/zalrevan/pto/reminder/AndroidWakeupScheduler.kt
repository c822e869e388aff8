/*
 * Builds the broadcast PendingIntent that fires AlarmBroadcastReceiver for an alarm handle. The
 * handle's request code goes in both as an extra and as the PendingIntent's own request code.
 * Asking again for the same handle therefore updates the one PendingIntent rather than creating a
 * second.
 */
package de.zalrevan.pto.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

class AndroidWakeupScheduler(private val context: Context) : WakeupScheduler {
    override val alarmManager: AlarmManager = context.getSystemService(AlarmManager::class.java)

    override fun getPendingIntent(handle: WakeupScheduler.AlarmHandle, exactWakeup: Boolean): PendingIntent? {
        val intent = Intent(context, AlarmBroadcastReceiver::class.java)
            .setAction(AlarmService.ACTION_ALARM)
            .putExtra("AlarmBroadcastReceiver.ALARM", handle.requestCode)
        // A device-waking alarm is delivered at foreground priority.
        if (exactWakeup) intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        return PendingIntent.getBroadcast(context, handle.requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
