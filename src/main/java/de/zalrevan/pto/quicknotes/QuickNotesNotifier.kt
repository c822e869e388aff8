/*
 * Builds and posts the ongoing quick-notes notification. start collects the preferences flow and,
 * on each emission with autostart enabled, calls showNotification. showNotification builds the
 * notification through createNotification with no error and posts it under one fixed id, so each
 * post replaces the previous one. createNotification sets a content intent to QuickNoteActivity, a
 * title and optional error text, and a public version without actions. When expansion is enabled
 * it adds a reply action that feeds QuickNoteService, a dismiss action on releases below Android
 * 14, and an action that launches MainActivity.
 */
package de.zalrevan.pto.quicknotes

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.R
import de.zalrevan.pto.keepalive.KeepAliveSignal
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.preferencesRepository
import de.zalrevan.pto.reminder.AlarmSignal
import de.zalrevan.pto.reminder.ReminderService
import de.zalrevan.pto.util.tryNotify
import kotlinx.coroutines.CoroutineScope

/** The quick-notes notification: tapping it opens [QuickNoteActivity]; it can take a note in reply. */
class QuickNotesNotifier(
    @Suppress("unused") scope: CoroutineScope,
    @Suppress("unused") keepAliveSignal: KeepAliveSignal,
    @Suppress("unused") reminderService: ReminderService,
    @Suppress("unused") alarmSignal: AlarmSignal,
    private val context: Context,
) {
    /** Keeps the notification that `pref_autostart_quicknotes` shows in step with the preferences. */
    suspend fun start() {
        // collect suspends until the flow ends or the coroutine is cancelled. Each emission with
        // the autostart flag set rebuilds and reposts the notification, and emissions with the
        // flag off do nothing here.
        context.preferencesRepository.preferencesFlow.collect { preferences ->
            if (preferences.isAutostartQuickNotes) showNotification(context, preferences)
        }
    }

    companion object {
        /**
         * Lives in the companion so other code can post or refresh the notification without an
         * instance. It always passes a null error, so any error text shown earlier is cleared.
         */
        fun showNotification(context: Context, preferences: PtoPreferences) {
            NotificationManagerCompat.from(context)
                .tryNotify(R.id.quicknotes_notification, createNotification(context, preferences, null))
        }
    }
}

/** [error]: a note that could not be saved, shown in the notification. */
fun createNotification(
    context: Context,
    preferences: PtoPreferences,
    error: Throwable?,
): Notification {
    // The fixed request code with FLAG_UPDATE_CURRENT makes each rebuild update the same
    // PendingIntent instead of adding another.
    val activityPendingIntent = PendingIntent.getActivity(
        /* context = */ context,
        /* requestCode = */ R.id.quicknotes_intent_main,
        /* intent = */ Intent(context, QuickNoteActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        /* flags = */ PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // An empty custom title counts as unset, so both null and "" fall back to the string resource.
    val notificationTitle = preferences.customNotificationTitle?.takeIf { it.isNotEmpty() }
        ?: context.getText(R.string.quicknotes_notification_title)

    val notification = with(NotificationCompat.Builder(context, "quicknotes")) {
        // The invisible icon applies only to the private notification; the public version below
        // always uses the regular small icon.
        setSmallIcon(when(preferences.useInvisibleNotificationIcon) {
            true -> R.drawable.ic_notif_invisible
            false -> R.drawable.ic_notif_small
        })
        // The notification is ongoing, silent and alerts only once, so reposting it on every
        // preference change makes no sound and no heads-up.
        setOngoing(true)
        setSilent(true)
        setLocalOnly(true)
        setOnlyAlertOnce(true)
        setContentTitle(notificationTitle)
        setContentIntent(activityPendingIntent)
        // The error is shown by its toString, which normally includes the exception class and its
        // message. A null error leaves no content text.
        error?.let { setContentText(it.toString()) }
        setShowWhen(false)
        setWhen(0L)
        // On a locked screen that hides private content, the system shows this version instead:
        // the title only, with no error text and no actions.
        setPublicVersion(NotificationCompat.Builder(context, "quicknotes").run {
            setSmallIcon(R.drawable.ic_notif_small)
            setContentTitle(notificationTitle)
            setShowWhen(false)
            setWhen(0L)
            build()
        })

        // Actions are added only when expansion is enabled. The reply PendingIntent must be
        // mutable because the system writes the typed RemoteInput text into its intent when the
        // action is sent.
        if (preferences.isQuickNotesExpansionEnabled) {
            // A note typed in reply goes to QuickNoteService, which appends it to today's page.
            addAction(
                NotificationCompat.Action.Builder(
                    /* icon = */ null,
                    /* title = */ context.getText(R.string.quicknotes_action_reply),
                    /* intent = */ PendingIntent.getService(
                        /* context = */ context,
                        /* requestCode = */ R.id.quicknotes_intent_reply,
                        /* intent = */ Intent(context, QuickNoteService::class.java)
                            .setAction(QuickNoteService.ActionQuickNote),
                        /* flags = */ PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    ),
                ).addRemoteInput(RemoteInput.Builder(QuickNoteService.KeyQuickNote).build()).build(),
            )
            // On Android 14 and later, users can swipe away ongoing notifications themselves, so
            // the explicit dismiss action is added only on older releases.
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
                        // Marks the action as a delete, so the system and companion devices can
                        // treat it as one.
                        setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_DELETE)
                    }.build(),
                )
            }
            // This action has its own request code, which keeps its PendingIntent separate from
            // the content intent even though both come from getActivity.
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
        // build() is the last expression of the with block, so its Notification becomes the value
        // of notification.
        build()
    }
    return notification
}
