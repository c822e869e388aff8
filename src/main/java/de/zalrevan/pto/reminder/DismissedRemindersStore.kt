/*
 * Persists dismissed reminder records as one pipe-separated line each in a text file, and exposes
 * the current set through a replaying flow. A job launched at construction loads the file once.
 * add takes the same mutex as that load and builds on the set the load emitted. Each add rewrites
 * the whole file with the full set, and only then publishes the set.
 */
package de.zalrevan.pto.reminder

import de.zalrevan.pto.preferences.DayFileLogger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeParseException
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Thread-safe view of a simple persistent store for dismissed reminders.
 */
class DismissedRemindersStore(
    scope: CoroutineScope,
    private val stateFile: File,
    private val ioContext: CoroutineContext,
    @Suppress("unused") private val logger: DayFileLogger,
) {
    data class ReminderRecord(
        val targetTime: LocalDateTime,
        val reminderOffset: Duration,
        val flags: String,
    )

    /**
     * replay = 1 keeps the latest set, so a new collector gets it at once. Nothing is emitted
     * until the file has been read.
     */
    private val cachedRecords = MutableSharedFlow<Set<ReminderRecord>>(replay = 1)
    val records: Flow<Set<ReminderRecord>> = cachedRecords
    private val mutex = Mutex()

    private val initJob = scope.launch {
        mutex.withLock {
            val records = withContext(ioContext) {
                // A missing file counts as no dismissed reminders.
                if (!stateFile.exists()) return@withContext emptySet()
                // each line: targetTime|negated offset in millis|flags|dismissed
                stateFile.readLines()
                    .filter { it.isNotEmpty() }
                    .mapNotNullTo(LinkedHashSet()) { line ->
                        val parts = line.split('|')
                        // A line with the wrong field count or no dismissed marker is dropped, and
                        // so is one whose offset or time fails to parse, so a damaged line never
                        // stops loading.
                        if (parts.size != 4 || parts[3] != "dismissed") return@mapNotNullTo null
                        val offsetMillis = parts[1].toLongOrNull() ?: return@mapNotNullTo null
                        val targetTime = try {
                            LocalDateTime.parse(parts[0])
                        } catch (e: DateTimeParseException) {
                            return@mapNotNullTo null
                        }
                        // The offset is stored negated: a stored 600000 becomes an offset of -10
                        // minutes.
                        ReminderRecord(targetTime, (-offsetMillis).milliseconds, parts[2])
                    }
            }
            cachedRecords.emit(records)
        }
    }

    suspend fun add(record: ReminderRecord) {
        mutex.withLock {
            // Adding a record equal to one already present leaves the set unchanged but still
            // rewrites the file.
            val records = cachedRecords.replayCache.first() + record
            writeRecords(records)
            cachedRecords.emit(records)
        }
    }

    private fun formatRecord(record: ReminderRecord): String {
        val offsetMillis = -record.reminderOffset.inWholeMilliseconds
        val flags = record.flags
        // A pipe or newline would break the line format. The exception is raised while the text is
        // being built, before writeText runs, so the file and the cached set stay as they were.
        require(!REGEX_DISALLOWED.containsMatchIn(flags)) { "string contains invalid characters" }
        return "${record.targetTime}|$offsetMillis|$flags|dismissed"
    }

    private suspend fun writeRecords(records: Set<ReminderRecord>) {
        withContext(ioContext) {
            stateFile.parentFile?.mkdirs()
            stateFile.writeText(records.joinToString(separator = "") { formatRecord(it) + "\n" })
        }
    }

    companion object {
        private val REGEX_DISALLOWED = Regex("[|\\n]")
    }

}
