/*
 * Keeps the quick-notes notification in line with its setting, and sends the user to the system's
 * notification settings for the whole app or for one channel.
 */
package de.zalrevan.pto.preferences

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import de.zalrevan.pto.R
import de.zalrevan.pto.quicknotes.QuickNotesNotifier

/** The quick-notes notification that `pref_autostart_quicknotes` keeps up. */
object AutostartNotification {
    /**
     * Shows the notification through QuickNotesNotifier when the setting is on, and cancels it by
     * its fixed id otherwise.
     */
    fun onPrefsChanged(context: Context, preferences: PtoPreferences) {
        if (preferences.isAutostartQuickNotes) {
            QuickNotesNotifier.showNotification(context, preferences)
        } else {
            NotificationManagerCompat.from(context).cancel(R.id.quicknotes_notification)
        }
    }
}

fun showNotificationsRequiredDialog(context: Context) {
    AlertDialog.Builder(context).run {
        setMessage(R.string.notification_permission_required)
        // Cancel only dismisses the dialog; the positive button opens the app's notification
        // settings, not a single channel's.
        setNegativeButton(android.R.string.cancel, null)
        setPositiveButton(R.string.settings) { _, _ ->
            startNotificationSettings(context, null)
        }
        show()
    }
}

fun startNotificationSettings(context: Context, channelId: String?) {
    // A null channel opens the app-wide notification page; any other id opens the settings page
    // for that channel of this package.
    val intent = when (channelId) {
        null -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

        else -> Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
    }
    // NEW_TASK is needed because context may not be an Activity.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
