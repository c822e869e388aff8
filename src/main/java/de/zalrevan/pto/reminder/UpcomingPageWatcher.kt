package de.zalrevan.pto.reminder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import de.zalrevan.pto.R
import de.zalrevan.pto.files.PageRepository
import de.zalrevan.pto.files.PageWriteSignal
import de.zalrevan.pto.preferences.DayFileLogger
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.util.TimeProvider
import de.zalrevan.pto.util.myTransformLatest
import de.zalrevan.pto.util.throttle

import java.time.LocalDate
import java.time.ZoneId

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Makes sure we receive updates of the upcoming page when it changes.
 */
class UpcomingPageWatcher(
    scope: CoroutineScope,
    private val pageRepositoryProvider: () -> PageRepository,
    private val preferencesRepository: PreferencesRepository,
    private val pageWriteSignal: PageWriteSignal,
    private val wakeupScheduler: CachingWakeupScheduler,
    private val alarmSignal: AlarmSignal,
    private val timeProvider: TimeProvider,
    private val logger: DayFileLogger,
    private val processLifecycleOwner: LifecycleOwner,
) {
    /**
     * The extra buffer lets tryEmit from the non-suspending callers below succeed while the
     * combine is still busy; tryEmit drops a signal only when both slots are full.
     */
    private val currentDayCheckSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 2).apply {
        tryEmit(Unit)
    }

    val pageUpdates: Flow<PageUpdate>

    init {
        // Preference changes pass at most once per second, and each one restarts the page check
        // from scratch.
        pageUpdates = preferencesRepository.preferencesFlow
            .throttle(1000L)
            .myTransformLatest { preferences ->
                emitAll(pageCheckFlow(preferences))
            }
            .buffer(Channel.RENDEZVOUS)
            .retry(5) { e ->
                logger.logException(e)
                // Any exception is retried, up to five times, and each one is logged first.
                true
            }
            // Started by its collector, whose first update then cannot pass before it collects.
            .shareIn(scope, SharingStarted.WhileSubscribed())
            .catch { logger.logException(it) }
    }

    private fun pageCheckFlow(preferences: PtoPreferences): Flow<PageUpdate> = channelFlow {
        launch {
            // Checks once at the start; after that, page writes and day checks only trigger it.
            merge(pageWriteSignal.flow, currentDayCheckSignal)
                .onStart { emit(Unit) }
                .collect { send(getUpdate(preferences)) }
        }
        launch {
            // Each return of the app to RESUMED rechecks the day, which may have changed while it
            // was in the background.
            processLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                currentDayCheckSignal.tryEmit(Unit)
            }
        }
        launch {
            // recheck the current day every 30 minutes
            while (true) {
                delay(30.minutes)
                currentDayCheckSignal.tryEmit(Unit)
            }
        }
        launch {
            alarmSignal.alarmFlow.collect {
                if (it == daychangeAlarm) {
                    currentDayCheckSignal.tryEmit(Unit)
                }
            }
        }
    }

    private suspend fun getUpdate(preferences: PtoPreferences): PageUpdate {
        val today = preferences.getTodayDate(timeProvider.nowDateTime)
        val pageRepository = pageRepositoryProvider()
        // Today's page and the next two: an event's reminders may lie up to two days ahead.
        val pages = (0L..2L).associate { days -> today.plusDays(days).let { it to pageRepository.readFile(it) } }
        val nextChange = today.plusDays(1).atTime(preferences.newpageTime).atZone(ZoneId.systemDefault())
        // When this alarm fires, the alarm collector above re-signals the check, so the day
        // boundary is picked up without other changes.
        wakeupScheduler.scheduleWakeup(daychangeAlarm,
            WakeupScheduler.Wakeup(nextChange.toInstant(), Duration.ZERO, exact = true, wakeDevice = true))
        return PageUpdate(today, pages)
    }

    data class PageUpdate(
        val date: LocalDate,
        val pages: Map<LocalDate, String?>,
    )

    companion object {
        private val daychangeAlarm = WakeupScheduler.AlarmHandle(R.id.reminder_alarm_daychange)
    }
}
