/*
 * Runs one of several unrelated jobs on an untyped target, picked by kind: creating the pages
 * directory, reacting to an editor's file status, building preferences, reading dismissed
 * reminders, signalling a day check, reading a day file or logging a list. Each branch casts
 * target to the type it needs, so a kind paired with the wrong target throws ClassCastException.
 * Branches return Unit, PtoPreferences, a record set or a String, so callers must cast invoke's
 * Any result to what their kind produces.
 */
package de.zalrevan.pto

import android.content.SharedPreferences

import androidx.activity.FullyDrawnReporter
import androidx.startup.StartupException

import de.zalrevan.pto.files.PageContentService.FileStatus
import de.zalrevan.pto.page.EditPageFragment
import de.zalrevan.pto.preferences.PtoFileHelper
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.preferences.getLocalDate
import de.zalrevan.pto.reminder.DismissedRemindersStore
import de.zalrevan.pto.reminder.DismissedRemindersStore.ReminderRecord
import de.zalrevan.pto.reminder.UpcomingPageWatcher
import de.zalrevan.pto.search.SearchViewModel.FileListingEntry.DayFile

import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import timber.log.Timber

// kind selects which of the merged startup jobs runs on target
class StartupTask(
    private val target: Any,
    private val kind: Int,
) {
    operator fun invoke() = when (kind) {
        0 -> {
            target as PtoFileHelper
            // mkdirs returns false both on failure and when the directory already exists, so the
            // exists check lets an existing pages directory pass and only a missing one that
            // cannot be created throws.
            if (!target.pagesDir.mkdirs() && !target.pagesDir.exists()) {
                throw IOException("could not create internal pages directory")
            }
            Unit
        }
        1 -> {
            target as EditPageFragment
            val fileStatus = target.viewModel.fileContentService.fileStatus.value
            if (fileStatus is FileStatus.Error) {
                // first source is loading, second is saving
                val titleId = when (fileStatus.source.ordinal) {
                    0 -> R.string.filestatus_error_title_loading
                    1 -> R.string.filestatus_error_title_saving
                    else -> throw StartupException()
                }
                // A source ordinal other than 0 or 1 throws StartupException before any dialog is
                // built; the OK button has no listener, so it only dismisses the dialog.
                target.buildErrorDialog(titleId, fileStatus.throwable)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            } else if (fileStatus == FileStatus.Modified) {
                target.viewModel.triggerSave()
            }
            Unit
        }
        2 -> {
            val reporter = target as FullyDrawnReporter
            // The reporter's lock object must be the SharedPreferences instance here; any other
            // object fails this cast.
            val preferences = reporter.lock as SharedPreferences
            // Every field reads its key with a fallback for when the key is absent. The font size
            // is stored as a string: "22" gives 22, a missing key gives 18 and non-numeric text
            // throws NumberFormatException. newPageTime parses text such as "07:30" into that time
            // and defaults to midnight, while darkMode defaults to "system".
            PtoPreferences(
                useIndex = preferences.getBoolean("pref_use_index", false),
                useTemplate = preferences.getBoolean("pref_use_template", false),
                autostartQuicknotes = preferences.getBoolean(
                    "pref_autostart_quicknotes",
                    false,
                ),
                isQuicknoteEnableExpanded = preferences.getBoolean(
                    "pref_quicknotes_enable_expanded",
                    true,
                ),
                isEnableTextclassifier = preferences.getBoolean(
                    "pref_enable_textclassifier",
                    true,
                ),
                isSupportEmojiEnabled = preferences.getBoolean(
                    "pref_support_emoji_enabled",
                    true,
                ),
                isSuggestionsEnabled = preferences.getBoolean(
                    "pref_suggestions_enabled",
                    true,
                ),
                editorFontSizeSp = preferences
                    .getString("pref_editor_font_size", null)?.toInt()
                    ?: 18,
                isAutoShowKeyboard = preferences.getBoolean(
                    "pref_auto_show_keyboard",
                    true,
                ),
                useIsodates = preferences.getBoolean(
                    "pref_use_isodates",
                    true,
                ),
                indexPage = preferences.getLocalDate(
                    "pref_index_page",
                    LocalDate.of(2000, 1, 2),
                ),
                templatePage = preferences.getLocalDate(
                    "pref_template_page",
                    LocalDate.of(2000, 1, 1),
                ),
                quicknotesNotificationTitle = preferences.getString(
                    "pref_quicknotes_notification_title",
                    null,
                ),
                isQuicknotesButtonInvisible = preferences.getBoolean(
                    "pref_quicknotes_invisible_icon",
                    false,
                ),
                darkMode = preferences.getString("pref_darkmode", null) ?: "system",
                newPageTime = preferences.getString("pref_newpage_time", null)
                    ?.let { LocalTime.parse(it) } ?: LocalTime.MIDNIGHT,
                areRemindersEnabled = preferences.getBoolean(
                    "pref_reminders_enabled",
                    false,
                ),
                isLogfileEnabled = preferences.getBoolean(
                    "pref_use_logfile",
                    false,
                ),
                logfileDate = preferences.getLocalDate(
                    "pref_logfile_date",
                    LocalDate.of(2000, 1, 3),
                ),
                isKeepandroidopenHideBanner = preferences.getBoolean(
                    "pref_keepandroidopen_hide_banner",
                    false,
                ),
            ).also {
                // also runs only after every read above has succeeded, and the preferences object
                // is still what this branch returns.
                reporter.reportedFullyDrawn = false
            }
        }
        3 -> {
            target as DismissedRemindersStore
            // useLines closes the reader when the block ends, so the set is built inside it;
            // constrainOnce makes any second iteration of the sequence throw.
            target.stateFile.bufferedReader().useLines { lines ->
                val line = lines.constrainOnce().iterator()
                // The first line is a version number: an empty file throws, "99" passes, "100"
                // throws and non-numeric text throws NumberFormatException.
                if (!line.hasNext()) throw IOException("invalid file")
                if (line.next().toInt() > 99) throw IOException("incompatible file version")
                val records = mutableSetOf<ReminderRecord>()
                while (line.hasNext()) {
                    // Each later line needs at least four fields split on '|'; only lines whose
                    // fourth field is exactly dismissed are kept.
                    val record = line.next().split('|')
                    if (record[3] == "dismissed") {
                        // The stored millisecond count is negated, so "1500" becomes a dueDuration
                        // of minus 1.5 seconds.
                        records.add(ReminderRecord(
                            upcomingTime = LocalDateTime.parse(record[0]),
                            dueDuration = -record[1].toLong().toDuration(DurationUnit.MILLISECONDS),
                            filename = record[2],
                        ))
                    }
                }
                records
            }
        }
        4 -> {
            (target as UpcomingPageWatcher).currentDayCheckSignal.tryEmit(Unit)
            Unit
        }
        5 -> {
            target as DayFile
            target.file.readText()
        }
        else -> {
            // Any kind not matched above lands here, so the target must be a List; its toString is
            // logged under the SearchViewModel tag.
            val files = target as List<*>
            Timber.tag("SearchViewModel").d(files.toString())
        }
    }
}
