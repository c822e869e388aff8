/*
 * Runs one of two jobs picked by an integer: kind 0 initializes the logger, and any other kind
 * turns the preferences flow into a state flow of the log file record. Only changes to the enabled
 * flag or the log date pass through. An enabled preference yields a copy of PRINT_FILE stamped
 * with that date's UTC midnight, and a disabled one yields null.
 */
package de.zalrevan.pto

import de.zalrevan.pto.preferences.DayFileLogger

import java.time.ZoneOffset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

class DayFileLoggerTask(
    private val logger: DayFileLogger,
    private val kind: Int,
) {
    /**
     * The branches return Unit and a StateFlow, so the inferred return type is Any. stateIn called
     * with only a scope suspends until the first value arrives.
     */
    suspend operator fun invoke() = when (kind) {
        0 -> {
            logger.init()
            Unit
        }
        else -> logger.preferencesRepository.preferencesFlow
            .distinctUntilChangedBy { pref -> pref.isLogfileEnabled to pref.logfileDate }
            .map { pref ->
                when (pref.isLogfileEnabled) {
                    // The date conversion and the copy run on the IO dispatcher.
                    true -> withContext(Dispatchers.IO) {
                        // A failure is logged and becomes null, so the flow keeps running.
                        logger.runCatching {
                            // For 2000-01-03, midnight UTC is 946857600000 ms.
                            val (minute, _) = pref.logfileDate.atStartOfDay()
                                .atZone(ZoneOffset.UTC)
                                .toInstant()
                                .startOfMinute()
                            // Midnight already lies on a minute boundary, so the stamp stays
                            // 946857600000 in the example.
                            PRINT_FILE.copy(lastModifiedMillis = minute.toEpochMilli())
                        }.onFailure { e ->
                            logger.logSaveFailed(e, PRINT_FILE)
                        }.getOrNull()
                    }
                    // A disabled log file emits null, so collectors can tell that it is off.
                    false -> null
                }
            }
            .stateIn(logger.scope as CoroutineScope)
    }
}
