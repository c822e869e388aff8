package de.zalrevan.pto.reminder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import de.zalrevan.pto.R
import de.zalrevan.pto.files.LoadedAllWithSave
import de.zalrevan.pto.files.PageContent
import de.zalrevan.pto.files.PageReader
import de.zalrevan.pto.files.PageWriteSignal
import de.zalrevan.pto.preferences.DayFileLogger
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.preferences.Settings
import de.zalrevan.pto.reminder.WakeupScheduler.WakeupType.FullExactNoIdle
import de.zalrevan.pto.util.TimeProvider
import de.zalrevan.pto.util.myTransformLatest
import de.zalrevan.pto.util.throttle

import java.time.LocalDate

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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Makes sure we receive updates of the upcoming page when it changes.
 */
class UpcomingPageWatcher(
    scope: CoroutineScope,
    private val pageReader: PageReader,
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

    val sharedPageCheckFlow: Flow<PageUpdate?>

    init {
        // Only changes of viewVisible pass, at most one per second, and each one restarts the page
        // check from scratch.
        sharedPageCheckFlow = preferencesRepository.viewSyncReport
            .distinctUntilChanged { _, it -> it.viewVisible }
            .throttle(1000L)
            .myTransformLatest {
                emitAll(pageCheckFlow())
            }
            .buffer(Channel.RENDEZVOUS)
            .retry(5) { e ->
                logger.logException(e)
                // Any exception is retried, up to five times, and each one is logged first.
                true
            }
            .shareIn(scope, SharingStarted.Eagerly)
            .catch { logger.logException(it) }
    }

    private fun pageCheckFlow(): Flow<PageUpdate?> = channelFlow {
        launch {
            // combine emits only after every source has emitted once. After that, any source
            // recomputes the update; the write and day-check values only trigger it.
            combine(
                preferencesRepository.dataStore.data,
                pageReader.pageContent,
                pageWriteSignal.signaledFlow,
                currentDayCheckSignal,
            ) { settings, pageContent, _, _ ->
                getUpdate(settings, pageContent)
            }.collect { send(it) }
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

    private fun getUpdate(settings: Settings, pageContent: PageContent): PageUpdate? {
        // While paused or not fully loaded, no day-change alarm stays pending.
        if (settings.paused || pageContent.state !is LoadedAllWithSave) {
            wakeupScheduler.cancel(daychangeAlarm)
            return null
        }
        val now = timeProvider.nowDateTime
        val updatingPage = findUpcomingPageDate(pageContent.model, now.date, preferencesRepository)
        val update = if (updatingPage != null) {
            PageUpdate(pageContent.model.date, pageContent.model.content)
        } else {
            null
        }
        val nextChange = nextDateChange(now.date, preferencesRepository, settings)
        // When this alarm fires, the alarm collector below re-signals the check, so the day
        // boundary is picked up without other changes.
        wakeupScheduler.scheduleRtcWakeup(daychangeAlarm, nextChange.toInstant(), FullExactNoIdle)
        return update
    }

    data class PageUpdate(
        val date: LocalDate,
        val content: String,
    )

    companion object {
        private val daychangeAlarm = WakeupScheduler.AlarmHandle(R.id.reminder_alarm_daychange)
    }
}
