/*
 * Turns parsed page reminders into notifications and alarm wakeups while event reminders are
 * enabled in preferences. run follows the preferences flow. For each enabled setting it combines
 * the watcher's page updates with alarm signals. The page updates are parsed, sorted by notify
 * time and stripped of dismissed entries, so every new list or alarm signal re-runs
 * updateReminders with the latest list. updateReminders posts due notifications, schedules the
 * next soft and notify wakeups, and stores a latest-check time in shared preferences so that
 * reminders already handled are skipped on later passes. Progress is published through state, and
 * the next loud reminder through nextLoudReminder.
 */
package de.zalrevan.pto.reminder

import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.core.content.edit
import de.zalrevan.pto.R
import de.zalrevan.pto.preferences.DayFileLogger
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.util.TimeProvider
import de.zalrevan.pto.util.tryNotify
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.update

class ReminderService(
    private val scope: CoroutineScope,
    private val upcomingPageWatcher: UpcomingPageWatcher,
    private val reminderSharedPreferences: SharedPreferences,
    private val preferencesRepository: PreferencesRepository,
    private val reminderParser: ReminderParser,
    private val wakeupScheduler: CachingWakeupScheduler,
    alarmSignal: AlarmSignal,
    private val reminderNotifier: ReminderNotifier,
    private val timeProvider: TimeProvider,
    private val reminderStateRepository: ReminderStateRepository,
    private val logger: DayFileLogger,
) {
    /**
     * The lambda yields Unit for every alarm, so each signal passes through. onStart emits once up
     * front so that combineTransform can fire before any alarm has arrived.
     */
    private val alarmObserverFlow = alarmSignal.alarmFlow.mapNotNull { }
        .onStart { emit(Unit) }

    private val _reminderState = MutableStateFlow(ReminderState.INIT)
    val state = _reminderState.asStateFlow()

    /**
     * Set to SystemClock.elapsedRealtime each time a reminder is posted in updateReminders.
     */
    private val latestNotificationMillis = MutableStateFlow<Long?>(null)

    private val _nextLoudReminder = MutableStateFlow<ReminderParser.Reminder?>(null)
    val nextLoudReminder = _nextLoudReminder.asStateFlow()

    /**
     * collectLatest cancels the running observation whenever preferences change, so a disabled
     * setting stops notifications at once. A changed reminder setting restarts parsing with the
     * new preferences.
     */
    suspend fun run() {
        preferencesRepository.preferencesFlow
            .collectLatest { preferences ->
                if (preferences.isEventRemindersEnabled) {
                    // observePageReminders emits nothing, so collect only drives it. On failure it
                    // is retried up to 5 times, each after logging and a 30-second pause.
                    observePageReminders(preferences)
                        .retry(5) {
                            logger.suspendLogException(it, "observePageReminders failed")
                            delay(30_000L)
                            true
                        }
                        .collect()
                } else {
                    // Disabling clears everything this service publishes or schedules, so no stale
                    // upcoming notice or wakeup remains.
                    _reminderState.value = ReminderState.IDLE
                    reminderNotifier.setUpcoming(null)
                    _nextLoudReminder.value = null
                    wakeupScheduler.clearWakeup(notifyAlarm)
                    wakeupScheduler.clearWakeup(softAlarm)
                }
            }
    }

    /**
     * Each emission from either source calls updateReminders with the most recent reminder list.
     * The list is sorted ascending by notify time, which updateReminders relies on for its early
     * break and its firstOrNull picks.
     */
    private fun observePageReminders(preferences: PtoPreferences): Flow<Unit> =
        combineTransform(
            extractReminders(preferences)
                .distinctUntilChanged()
                .map { reminders -> reminders.sortedBy { it.getNotifyEpochMillis() } }
                .filterDismissed(),
            alarmObserverFlow,
        ) { reminders, _ ->
            updateReminders(reminders)
        }

    /**
     * Page updates that lack any of the three required days are dropped silently rather than
     * emitting an empty list.
     */
    private fun extractReminders(preferences: PtoPreferences): Flow<List<ReminderParser.Reminder>> = flow {
        upcomingPageWatcher.pageUpdates.collect { update: UpcomingPageWatcher.PageUpdate ->
            val date: LocalDate = update.date
            // reminders are only extracted once the pages for the next days are known
            if (containsRequiredDays(update.pages, date)) {
                emit(reminderParser.parseReminders(update.pages, preferences))
            }
        }
    }

    /**
     * flatMapLatest drops the dismissed-reminder subscription for an old list as soon as a new
     * list arrives. Later dismissals re-filter the current list without a new page update.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun Flow<List<ReminderParser.Reminder>>.filterDismissed(): Flow<List<ReminderParser.Reminder>> =
        flatMapLatest { reminders ->
            reminderStateRepository.dismissedReminders
                .map { dismissed ->
                    reminders.filterNot {
                        // A reminder counts as dismissed only if target time, offset and flags all
                        // match a stored record.
                        DismissedRemindersStore.ReminderRecord(it.targetTime, it.reminderOffset, it.flags) in dismissed
                    }
                }
        }

    /**
     * For example, date 10 needs pages for days 10, 11 and 12.
     */
    private fun containsRequiredDays(pages: Map<LocalDate, *>, date: LocalDate): Boolean =
        date in pages && date.plusDays(1L) in pages && date.plusDays(2L) in pages

    private fun updateReminders(reminders: List<ReminderParser.Reminder>) {
        // INIT and IDLE both go to INIT, so the first pass after start or re-enabling reports INIT
        // instead of UPDATING.
        _reminderState.update {
            when (it) {
                ReminderState.INIT,
                ReminderState.IDLE -> ReminderState.INIT
                else -> ReminderState.UPDATING
            }
        }
        // The 30-second window keeps a check time stored up to 15 seconds ahead by an earlier pass
        // (see maxCheckTime). With now = 0, a stored 10,000 is kept, while a stored 60,000 or
        // -5,000 falls back to 0.
        val now = timeProvider.nowInstant()
        // a stored check time is only kept if it lies less than 30 seconds ahead of now
        val latestCheckToUse = getLatestCheckInstant()
            ?.takeIf { it.isAfter(now) && now.until(it, ChronoUnit.MILLIS) < 30_000L }
            ?: now
        val latestCheckMillis = latestCheckToUse.toEpochMilli()
        val nextForegroundReminder: ReminderParser.Reminder? = reminders
            .firstOrNull { it.isForeground && it.getNotifyEpochMillis() > latestCheckMillis }
        // A notify time 9,000,000 ms or less after the check gives a soft time before the check,
        // so the value becomes Long.MAX_VALUE and no soft wakeup is scheduled. With no foreground
        // reminder it is also Long.MAX_VALUE.
        val foregroundNotifyMillis = nextForegroundReminder
            ?.getNotifyEpochMillis()?.minus(9_000_000L)
            ?.takeIf { it >= latestCheckMillis }
            ?: Long.MAX_VALUE
        // the upcoming reminder is only shown once its soft alarm time has passed
        reminderNotifier.setUpcoming(nextForegroundReminder?.takeIf { foregroundNotifyMillis == Long.MAX_VALUE })

        val missedReminderThresholdDays = 1
        // Without a stored check, the scan reaches one day back, so reminders from the last day
        // are still handled.
        val checkFromInstant = getLatestCheckInstant()
            ?: latestCheckToUse.minus(missedReminderThresholdDays.toLong(), ChronoUnit.DAYS)
        val checkFromMillis = minOf(checkFromInstant, latestCheckToUse).toEpochMilli()
        // Reminders due up to 15 seconds from now are posted in this pass instead of waiting for a
        // wakeup.
        val maxCheckTime = now.toEpochMilli() + 15_000

        var nextNotifyTime = Long.MAX_VALUE
        var maxNotifyTimeFromList = 0L
        for (reminder in reminders) {
            val notifyTime = reminder.getNotifyEpochMillis()
            // Anything before checkFromMillis was handled by an earlier pass.
            if (notifyTime < checkFromMillis) continue
            // Because the list is sorted, the first reminder beyond the window is the earliest
            // future one, and it sets the next notify wakeup.
            if (notifyTime > maxCheckTime) {
                nextNotifyTime = notifyTime
                break
            }
            maxNotifyTimeFromList = notifyTime
            val elapsedMillis = latestCheckMillis - notifyTime
            // A reminder more than 15 minutes overdue is only reported as missed when its offset
            // is below -93,600,000 ms. Otherwise it is posted normally despite being late.
            if (elapsedMillis > missedReminderThresholdMillis &&
                reminder.reminderOffset.inWholeMilliseconds < -93_600_000L) {
                reminderNotifier.notifyMissed(reminder, true)
                continue
            }

            latestNotificationMillis.update { SystemClock.elapsedRealtime() }

            val isForegroundNotification = reminder.isForeground
            // A "?" flag on a non-foreground reminder sends it to the silent channel.
            val isQuickNotification = !isForegroundNotification && "?" in reminder.flags
            val channelId = when {
                isForegroundNotification -> "reminder.foreground"
                isQuickNotification -> "reminder.silent"
                else -> "reminder"
            }
            if (isForegroundNotification) {
                val context = reminderNotifier.context
                // Foreground reminders also start AlarmService with the reminder attached as an
                // extra.
                context.startService(
                    Intent(context, AlarmService::class.java)
                        .setAction("de.zalrevan.pto.reminder.ALARM")
                        .putExtra("de.zalrevan.pto.reminder.REMINDER", reminder)
                )
            }
            // Other reminders take an id from the low 24 bits of the target time's UTC epoch
            // seconds, ORed with 0x9000000. For example, 0x12345678 seconds gives 0x9345678.
            // Reminders with the same target time share an id, so the later post replaces the
            // earlier one.
            val notificationId =
                if (isForegroundNotification) R.id.reminder_notification_foreground
                else reminder.targetTime.toEpochSecond(ZoneOffset.UTC).toInt() and 0xffffff or 0x9000000
            reminderNotifier.notificationManager.tryNotify(
                notificationId,
                reminderNotifier.createNotification(channelId, reminder),
            )
        }

        wakeupScheduler.apply {
            // The soft wakeup fires at the soft alarm time, when the re-run will show the upcoming
            // notice.
            if (foregroundNotifyMillis != Long.MAX_VALUE) {
                scheduleWakeup(softAlarm,
                    WakeupScheduler.Wakeup(Instant.ofEpochMilli(foregroundNotifyMillis), Duration.ZERO, false, false))
            } else {
                clearWakeup(softAlarm)
            }

            if (nextNotifyTime != Long.MAX_VALUE) {
                scheduleWakeup(notifyAlarm,
                    WakeupScheduler.Wakeup(Instant.ofEpochMilli(nextNotifyTime), Duration.ZERO, true, true))
            } else {
                clearWakeup(notifyAlarm)
            }
        }

        // Stores one millisecond past the last posted notify time, so that reminder falls below
        // checkFromMillis next pass. With nothing posted the sum is 1, and latestCheckToUse is
        // stored instead.
        val newLatestCheckMillis = maxNotifyTimeFromList + 1
        val newLatestCheckInstant =
            if (newLatestCheckMillis > latestCheckToUse.toEpochMilli()) Instant.ofEpochMilli(newLatestCheckMillis)
            else latestCheckToUse
        reminderSharedPreferences.edit {
            putLong(pKeyLatestCheck, newLatestCheckInstant.toEpochMilli())
        }
        // later refinement: check which version updated, and which version of its event
        //   notification is being shown, cancel the notification if not current
        _nextLoudReminder.value = reminders.firstOrNull {
            // Skips reminders that are quiet only, that is flagged "?" without "!".
            !("?" in it.flags && "!" !in it.flags) &&
                it.getNotifyEpochMillis() >= newLatestCheckInstant.toEpochMilli()
        }
        _reminderState.value = ReminderState.LOADED
    }

    /**
     * The stored default -1 and any non-positive value mean no check has been recorded yet.
     */
    fun getLatestCheckInstant(): Instant? =
        reminderSharedPreferences.getLong(pKeyLatestCheck, -1).takeIf { it > 0 }?.let {
            Instant.ofEpochMilli(it)
        }

    enum class ReminderState {
        INIT,
        UPDATING,
        IDLE,
        LOADED,
    }

    companion object {
        val notifyAlarm = WakeupScheduler.AlarmHandle(R.id.reminder_alarm_notify)
        val softAlarm = WakeupScheduler.AlarmHandle(R.id.reminder_alarm_notify_soft)

        /**
         * The offset is added to the target instant, so a negative offset notifies before the
         * target.
         */
        private fun ReminderParser.Reminder.getNotifyEpochMillis() =
            targetInstant.toEpochMilli() + reminderOffset.inWholeMilliseconds
    }
}

private val pKeyLatestCheck = "reminder.latestCheck"

/**
 * 15 minutes, used as the overdue threshold for missed reminders.
 */
private inline val missedReminderThresholdMillis get() = 15 * 60_000L
