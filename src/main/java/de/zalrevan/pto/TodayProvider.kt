/*
 * Keeps today's page date in a StateFlow that is recomputed whenever the preferences change or the
 * minute ticker fires.
 */
package de.zalrevan.pto

import de.zalrevan.pto.preferences.MinuteTicker
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.preferences.todayUpdates
import de.zalrevan.pto.util.TimeProvider
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Today's page date, which moves on at the new-page time. */
class TodayProvider(
    minuteTicker: MinuteTicker,
    preferencesRepository: PreferencesRepository,
    timeProvider: TimeProvider,
    scope: CoroutineScope,
) {
    /**
     * Each update recomputes the date from the local time now and the current preferences, so a
     * change to the new-page time can move today. StateFlow skips equal dates, so collectors hear
     * only real changes. The initial value is computed at construction, so value is correct before
     * the first tick.
     */
    val flow: StateFlow<LocalDate> = todayUpdates(preferencesRepository.preferencesFlow, minuteTicker)
        .map { it.getTodayDate(timeProvider.localDateTime()) }
        .stateIn(scope, SharingStarted.Eagerly,
            preferencesRepository.currentPreferences.getTodayDate(timeProvider.localDateTime()))
}
