package de.zalrevan.pto.quicknotes

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.R
import de.zalrevan.pto.preferences.PtoPreferences

object QuickNotesNotifier {

    fun showNotification(
        context: Context,
        preferences: PtoPreferences,
    ) {
        val notificationManager = NotificationManagerCompat.from(context)

        // Each PendingIntent gets its own requestCode so the three intents stay separate.
        // FLAG_UPDATE_CURRENT refreshes an existing one, and FLAG_IMMUTABLE is required when
        // targeting Android 12 or later.
        val activityPendingIntent = PendingIntent.getActivity(
            /* context = */ context,
            /* requestCode = */ R.id.quicknotes_intent_main,
            /* intent = */ Intent(context, QuickNoteActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            /* flags = */ PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // An empty custom title falls back to the default title, just as null does.
        val notificationTitle = preferences.customNotificationTitle?.takeIf { it.isNotEmpty() }
            ?: context.getText(R.string.quicknotes_notification_title)

        val notification = with(NotificationCompat.Builder(context, "quicknotes")) {
            // The invisible icon affects only this version. The public version below always uses
            // the visible icon.
            setSmallIcon(when(preferences.useInvisibleNotificationIcon) {
                true -> R.drawable.ic_notif_invisible
                false -> R.drawable.ic_notif_small
            })
            setOngoing(true)
            setSilent(true)
            setLocalOnly(true)
            setOnlyAlertOnce(true)
            setContentTitle(notificationTitle)
            setContentIntent(activityPendingIntent)
            setShowWhen(false)
            setWhen(0L)
            // This version is shown when the lock screen hides notification contents. It carries
            // only the title, with no actions and no content intent.
            setPublicVersion(NotificationCompat.Builder(context, "quicknotes").run {
                setSmallIcon(R.drawable.ic_notif_small)
                setContentTitle(notificationTitle)
                setShowWhen(false)
                setWhen(0L)
                build()
            })

            if (preferences.isQuickNotesExpansionEnabled) {
                // Below Android 14 an ongoing notification cannot be swiped away, so an explicit
                // dismiss action is offered. From Android 14 the system lets the user dismiss it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    addAction(
                        NotificationCompat.Action.Builder(
                            /* icon = */ null,
                            /* title = */ context.getText(R.string.quicknotes_action_dismiss_notification),
                            /* intent = */ PendingIntent.getBroadcast(
                                /* context = */ context,
                                /* requestCode = */ R.id.quicknotes_intent_dismiss,
                                /* intent = */ Intent(context, QuickNotesReceiver::class.java)
                                    .setAction("de.zalrevan.pto.quicknotes.DISMISS_NOTIFICATION"),
                                /* flags = */ PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            ),
                        ).apply {
                            setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_DELETE)
                        }.build(),
                    )
                }
                addAction(
                    NotificationCompat.Action(
                        /* icon = */ null,
                        /* title = */ context.getText(R.string.quicknotes_notification_launch_button),
                        /* intent = */ PendingIntent.getActivity(
                            /* context = */ context,
                            /* requestCode = */ R.id.quicknotes_intent_launch_activity,
                            /* intent = */ Intent(context, MainActivity::class.java),
                            /* flags = */ PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        ),
                    ),
                )
            }
            build()
        }
        // Posting under the same id replaces any existing notification. QuickNotesReceiver cancels
        // by this id.
        notificationManager.tryNotify(R.id.quicknotes_notification, notification)
    }
}
