/*
 * Builds the import notification, whose tap reopens the settings screen at the zip import, and
 * turns an import report into summary text.
 */
package de.zalrevan.pto.backup

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import de.zalrevan.pto.R
import de.zalrevan.pto.preferences.PtoPreferencesActivity

/**
 * Returns a builder rather than a notification, so callers can add text or progress before
 * building. It is silent and uses the import channel, whose id is read from a string resource.
 */
fun buildNotification(context: Context): NotificationCompat.Builder {
    // SINGLE_TOP reuses a settings activity that is already on top instead of stacking another.
    // NEW_TASK lets the activity start from outside an activity.
    val actionImportIntent = Intent(context, PtoPreferencesActivity::class.java)
        .setAction("de.zalrevan.pto.ZIP_IMPORT")
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    // FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code take the new
    // extras, not keep the old ones.
    val pendingIntent = PendingIntent.getActivity(
        context, R.id.import_intent_launch_activity, actionImportIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    return NotificationCompat.Builder(context, context.getString(R.string.import_notification_channel))
        .setSmallIcon(R.drawable.ic_notif_small)
        .setContentTitle(context.getText(R.string.import_notification_title))
        .setContentIntent(pendingIntent)
        .setSilent(true)
}

fun ImportReport.formatNotes(context: Context, listSkipped: Boolean): String {
    return buildString {
        when {
            // No imported files takes precedence over skipped ones: 0 imported and 2 skipped still
            // gives the no-files headline, followed by the skipped count.
            importedFiles == 0 -> {
                appendLine(context.getString(R.string.import_complete_message_no_files))
            }
            skippedFiles.isEmpty() -> {
                appendLine(context.getString(R.string.import_complete_message_ok))
            }
            else -> {
                appendLine(context.getString(R.string.import_complete_message_with_notes))
            }
        }
        appendLine(context.getString(R.string.import_note_number_imported_files, importedFiles))
        if (renamedFiles != 0) {
            appendLine(context.getString(R.string.import_note_number_renamed_files, renamedFiles))
        }

        if (skippedFiles.isNotEmpty()) {
            // Example: 3 imported, none renamed, 2 skipped and listSkipped false gives the
            // with-notes headline, the imported count and the skipped count. With listSkipped
            // true, a blank line, the list header and each skipped name follow instead of the
            // count.
            if (listSkipped) {
                appendLine()
                appendLine(context.getString(R.string.import_note_skipped_files_list, skippedFiles.size))
                skippedFiles.forEach {
                    appendLine(it)
                }
            } else {
                appendLine(context.getString(R.string.import_note_number_skipped_files, skippedFiles.size))
            }
        }
    }.removeSuffix("\n")
}
