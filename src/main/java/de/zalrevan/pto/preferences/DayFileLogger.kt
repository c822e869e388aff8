/*
 * Sends every exception to Timber. The log-page write happens only after initJob has resolved the
 * file helper and mapped the preferences to a target that follows the logfile settings.
 * suspendLogException and logException wait for that lazy job, which starts at the first init or
 * log call. logCriticalException never waits and writes only if the job has already finished.
 * Writes run under a lock on this logger, so appends from different threads do not interleave.
 */
package de.zalrevan.pto.preferences

import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Logs exceptions, and while `pref_use_logfile` is on, appends them to the log page: the day
 * page of `pref_logfile_date`.
 */
class DayFileLogger(
    val scope: CoroutineScope,
    val preferencesRepository: PreferencesRepository,
    private val fileHelper: Deferred<PtoFileHelper>,
    private val buildRevision: String,
) {
    /** The log target, or null while logging to the log page is off. */
    val initJob: Deferred<StateFlow<Pair<PtoFileHelper, LocalDate>?>> = scope.async(start = CoroutineStart.LAZY) {
        // stateIn with only a scope suspends until the first preferences value, then keeps
        // following changes in scope.
        val helper = fileHelper.await()
        preferencesRepository.preferencesFlow
            .map { prefs -> if (prefs.isLogfileEnabled) helper to prefs.logfileDate else null }
            .stateIn(scope)
    }

    suspend fun init() {
        initJob.await()
    }

    suspend fun suspendLogException(e: Throwable, message: String? = null, tag: String? = null) {
        Timber.tag(tag ?: TAG).e(e, message)
        // A null value means no log target is set, and the exception is not written.
        val (helper, date) = initJob.await().value ?: return
        withContext(Dispatchers.IO) { writeLog(helper, date, e, message, tag) }
    }

    fun logException(e: Throwable) {
        // Runs in scope, so the caller does not wait for the file write.
        scope.launch { suspendLogException(e) }
    }

    /** Writes at once on the calling thread, since the process may end right after. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun logCriticalException(e: Throwable, message: String) {
        Timber.tag(TAG).e(e, message)
        // If the lazy job has not finished, or was cancelled, only Timber receives this exception.
        val target = if (initJob.isCompleted && !initJob.isCancelled) initJob.getCompleted().value else null
        target?.let { (helper, date) -> runCatching { writeLog(helper, date, e, message, null) } }
    }

    private fun writeLog(helper: PtoFileHelper, date: LocalDate, e: Throwable, message: String?, tag: String?) {
        val file = helper.getDayFile(date)
        synchronized(this) {
            // Creates any missing parent folders before the first entry of that day file.
            file.parentFile?.mkdirs()
            file.appendText(buildString {
                // Entry layout: a newline, the time, the build revision in brackets, the optional
                // tag and message, then the full stack trace on the following lines.
                append("\n").append(LocalDateTime.now()).append(" [").append(buildRevision).append("]")
                tag?.let { append(" ").append(it) }
                message?.let { append(" ").append(it) }
                append("\n").append(e.stackTraceToString())
            })
        }
    }

    private companion object {
        const val TAG = "DayFileLogger"
    }
}
