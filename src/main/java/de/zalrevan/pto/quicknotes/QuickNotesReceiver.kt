/*
 * Handles the broadcast sent by the notification's dismiss action by cancelling the quick-notes
 * notification, but only while the keyguard is unlocked; any other action, or a null intent, is
 * ignored.
 */
package de.zalrevan.pto.quicknotes

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.getSystemService
import de.zalrevan.pto.R

class QuickNotesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "de.zalrevan.pto.quicknotes.DISMISS_NOTIFICATION" -> {
                if (!context.getSystemService<KeyguardManager>()!!.isKeyguardLocked) {
                    NotificationManagerCompat.from(context).cancel(R.id.quicknotes_notification)
                }
            }
        }
    }
}
