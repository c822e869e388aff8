/*
 * Keeps one record per date, holding a service and its own child scope, and touches the records
 * only under a lock on the map. Each obtain hangs a holder job, ended by the caller's scope, under
 * a shared joined job. When every holder has ended, retain starts a coroutine that waits on the
 * service's retain policy, then removes the record and cancels its scope. Obtaining that date
 * again first cancels the waiting coroutine.
 */
package de.zalrevan.pto.files

import java.time.LocalDate

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Shares one [PageContentService] per date among the scopes that use it. When the last of them
 * ends, the service is kept as its [PageContentService.retainPolicy] says, then dropped.
 */
class PtoPageContentServiceProvider(
    private val scope: CoroutineScope,
    private val createService: (CoroutineScope, LocalDate) -> PageContentService,
) {
    private val records = LinkedHashMap<LocalDate, InstanceRecord>()

    fun obtain(date: LocalDate, scope: CoroutineScope): PageContentService = obtainService(date, scope, false)!!

    /** With [onlyExisting], a date that has no service gives null instead of a new service. */
    fun obtainService(date: LocalDate, scope: CoroutineScope, onlyExisting: Boolean): PageContentService? {
        synchronized(records) {
            val record = records[date] ?: run {
                if (onlyExisting) return null
                // The SupervisorJob sits under the provider's job, so cancelling the provider ends
                // every service, while one failed child leaves its siblings running.
                val recordScope = CoroutineScope(this.scope.coroutineContext + SupervisorJob(this.scope.coroutineContext.job))
                InstanceRecord(date, createService(recordScope, date), recordScope).also { records[date] = it }
            }
            // Cancels a pending drop, so a service obtained again is kept.
            record.retainJob?.cancel()
            record.retainJob = null
            // joinedJob completes when every scope that obtained the service has ended
            val joined = record.joinedJob?.takeIf { it.isActive } ?: Job().also { joinedJob ->
                record.joinedJob = joinedJob
                joinedJob.invokeOnCompletion { retain(record, joinedJob) }
            }
            // The holder is a child of joined, so joined cannot finish while this caller's scope
            // is alive.
            val holder = Job(joined)
            scope.coroutineContext.job.invokeOnCompletion { holder.complete() }
            // This only marks joined as finishing; it completes once all holders complete, and
            // repeat calls change nothing.
            joined.complete()
            return record.instance
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun retain(record: InstanceRecord, joinedJob: Job) {
        synchronized(records) {
            // Skips a stale joined job that was replaced, or a record already removed.
            if (record.joinedJob !== joinedJob || records[record.currentDate] !== record) return
            record.retainJob = scope.launch {
                // transformLatest restarts on each new policy: a Timeout(5000) switched to Keep
                // after two seconds never emits, so the service stays.
                record.instance.retainPolicy.transformLatest { policy ->
                    when (policy) {
                        RetainPolicy.Keep -> Unit
                        RetainPolicy.Drop -> emit(Unit)
                        is RetainPolicy.Timeout -> {
                            delay(policy.millis)
                            emit(Unit)
                        }
                    }
                }.first()
                synchronized(records) {
                    // A service obtained again meanwhile has cancelled this job.
                    coroutineContext.ensureActive()
                    val removed = records.remove(record.currentDate)
                    check(removed === record)
                    removed.recordScope.coroutineContext.job.cancel()
                }
            }
        }
    }

    data class InstanceRecord(
        val currentDate: LocalDate,
        val instance: PageContentService,
        val recordScope: CoroutineScope,
        var joinedJob: CompletableJob? = null,
        var retainJob: Job? = null,
    )

    sealed class RetainPolicy {
        data object Keep : RetainPolicy()
        data object Drop : RetainPolicy()
        data class Timeout(val millis: Long) : RetainPolicy()
    }
}
