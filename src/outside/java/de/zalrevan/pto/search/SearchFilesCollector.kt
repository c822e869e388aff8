/*
 * Turns each upstream flow value into what the wrapped downstream collector expects, with the
 * branch fixed by the integer given at construction. Each branch casts the incoming value to one
 * type, so a collector built with a given number must only receive that branch's type or the cast
 * throws. Some branches map the value, some filter by returning without emitting, and the deferred
 * branch suspends until its result is ready.
 */
package de.zalrevan.pto.search

import android.content.Intent
import de.zalrevan.pto.backup.ZipBackup.FileEntry
import de.zalrevan.pto.files.PageContentService.EditorContent
import de.zalrevan.pto.page.StringWithSelection
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.reminder.ReminderService
import de.zalrevan.pto.reminder.WakeupScheduler.AlarmHandle
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.FlowCollector

class SearchFilesCollector(
    private val collector: FlowCollector<Any?>,
    private val classId: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // classId selects which flow transformation this collector applies
        when (classId) {
            // The cast makes overload resolution pick the Deferred overload below, so this awaits
            // the result instead of re-entering this method.
            0 -> emit(value as Deferred<FileSearchResult?>)
            1 -> collector.emit((value as PtoPreferences).isTextClassifierEnabled)
            2 -> {
                val file = value as File
                when {
                    // Directories are passed on with null content, while regular files carry their
                    // full bytes read into memory; a path that is neither, such as a missing one,
                    // emits nothing.
                    file.isDirectory -> collector.emit(FileEntry(file, file.lastModified(), null))
                    file.isFile -> {
                        val content = file.readBytes()
                        collector.emit(FileEntry(file, file.lastModified(), content))
                    }
                }
            }
            3 -> {
                val tokens = value as List<SearchToken>
                // One ErrorToken anywhere drops the whole list; an empty list has none and passes
                // through.
                if (tokens.any { it is SearchToken.ErrorToken }) return
                collector.emit(value)
            }
            4 -> collector.emit((value as PtoPreferences).isIsoDateFormatEnabled)
            5 -> collector.emit((value as Pair<*, *>).second)
            6 -> {
                val content = value as EditorContent
                collector.emit(StringWithSelection(content.selectionStart, content.selectionEnd, content.text))
            }
            7 -> collector.emit((value as EditorContent).text)
            // Emits true when an Intent is present and false for null.
            8 -> collector.emit((value as Intent?) != null)
            9 -> collector.emit((value as PtoPreferences).isIsoDateFormatEnabled)
            10 -> collector.emit((value as EditorContent).text)
            11 -> {
                val alarmHandle = value as AlarmHandle
                // Only these two alarm handles produce a Unit signal; any other handle is ignored.
                if (alarmHandle == ReminderService.notifyAlarm || alarmHandle == ReminderService.softAlarm) {
                    collector.emit(Unit)
                }
            }
            12 -> collector.emit((value as PtoPreferences).isIsoDateFormatEnabled)
            13 -> collector.emit(SearchResults(listOf(value as FileSearchResult)))
            14 -> {
                val tokens = value as List<SearchToken>
                if (tokens.any { it is SearchToken.ErrorToken }) return
                collector.emit(value)
            }
            else -> {
                // The reverse of branches 3 and 14: keeps only the error tokens and emits an empty
                // list when there are none.
                val emitValue = (value as List<*>).filterIsInstance<SearchToken.ErrorToken>()
                collector.emit(emitValue)
            }
        }
    }

    suspend fun emit(deferred: Deferred<FileSearchResult?>) {
        val result = deferred.await()
        // A null result is skipped, so downstream only receives found results.
        if (result != null) collector.emit(result)
    }
}
