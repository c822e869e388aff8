/*
 * Wraps a WakeupScheduler and remembers, per alarm handle, the last wakeup scheduled or that it
 * was cleared, so a repeated identical request makes no AlarmManager calls. The cache is an
 * immutable map that is replaced under a lock and read without the lock through a volatile field.
 */
package de.zalrevan.pto.reminder

import android.app.AlarmManager
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import de.zalrevan.pto.reminder.WakeupScheduler.AlarmHandle
import de.zalrevan.pto.reminder.WakeupScheduler.Wakeup
import kotlin.time.Duration

/**
 * Caches scheduled wakeups, to simplify detecting unchanged state.
 */
class CachingWakeupScheduler(private val wrapped: WakeupScheduler) {

    private val cacheLock = Any()
    @Volatile
    private var cachedStates = emptyMap<AlarmHandle, Wakeup?>()

    fun clearWakeup(handle: AlarmHandle) {
        // Skips only when the handle is cached as cleared. A handle never seen also yields null
        // from the map, but it still cancels any existing pending intent.
        if (cachedStates[handle] == null && cachedStates.contains(handle)) return
        val intent = wrapped.getPendingIntent(handle)
        if (intent != null) {
            wrapped.alarmManager.cancel(intent)
            intent.cancel()
        }
        synchronized(cacheLock) {
            cachedStates = cachedStates.plus(handle to null)
        }
    }

    fun scheduleWakeup(handle: AlarmHandle, wakeup: Wakeup) {
        if (cachedStates[handle] == wakeup) return
        val alarmManager = wrapped.alarmManager
        val type = if (wakeup.wakeDevice) AlarmManager.RTC_WAKEUP else AlarmManager.RTC
        val triggerAtMillis = wakeup.instant.toEpochMilli()
        val intent = checkNotNull(
            wrapped.getPendingIntent(handle, wakeup.window == Duration.ZERO && wakeup.wakeDevice)
        )
        if (wakeup.window != Duration.ZERO && wakeup.exact) {
            alarmManager.setWindow(type, triggerAtMillis, wakeup.window.inWholeMilliseconds, intent)
        } else if (wakeup.exact
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || AlarmManagerCompat.canScheduleExactAlarms(alarmManager))
        ) {
            alarmManager.setExact(type, triggerAtMillis, intent)
        } else {
            alarmManager.set(type, triggerAtMillis, intent)
        }
        synchronized(cacheLock) {
            // Only recorded after the alarm is set, so a throwing AlarmManager call leaves the
            // cache unchanged.
            cachedStates = cachedStates.plus(handle to wakeup)
        }
    }

}
