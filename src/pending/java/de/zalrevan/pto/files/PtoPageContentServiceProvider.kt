package de.zalrevan.pto.files

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class PtoPageContentServiceProvider {

    /**
     * Equality and hashing include the mutable job fields, so changing them alters the record's
     * hash.
     */
    data class InstanceRecord(
        val currentDate: LocalDate,
        val instance: PageContentService,
        val recordScope: CoroutineScope,
        var joinedJob: Job? = null,
        var retainJob: Job? = null,
    )

    sealed class RetainPolicy {
        data object Keep : RetainPolicy()
        data object Drop : RetainPolicy()
        data class Timeout(val millis: Long) : RetainPolicy()
    }
}
