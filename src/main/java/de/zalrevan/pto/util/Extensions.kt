/*
 * Small helpers. One posts a notification without failing when permission is denied, and another
 * maps a page time to a date-time. The rest are flow operators for throttling, latest-only
 * transforms and time-window batching. timeWindow moves upstream values into an unlimited channel
 * and groups them in a select loop.
 */
package de.zalrevan.pto.util

import android.app.Notification
import androidx.core.app.NotificationManagerCompat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.whileSelect
import timber.log.Timber

fun NotificationManagerCompat.tryNotify(id: Int, notification: Notification) {
    try {
        // A SecurityException, such as when notification permission is missing, is logged and the
        // notification is dropped.
        notify(id, notification)
    } catch (e: SecurityException) {
        Timber.w(e, "Could not post notification")
    }
}

fun LocalTime.toDateTimeOnPage(pageDate: LocalDate, newpageTime: LocalTime): LocalDateTime {
    // A time equal to newpageTime stays on the page date.
    val localDate = when {
        // This is the reverse of getTodayDate: on a page with newpageTime 04:00, a time of
        // 02:30 falls on the next calendar day.
        this < newpageTime -> pageDate.plusDays(1)
        else -> pageDate
    }
    return localDate.atTime(this)
}

/** Passes a value at once, then at most one per period: the latest that came meanwhile. */
fun <T> Flow<T>.throttle(periodMillis: Long): Flow<T> = conflate().transform {
    // conflate keeps only the newest value while delay holds the collector. Example: with a period
    // of 100 and values at 0, 30 and 60 ms, 0 passes at once and 60 follows at 100.
    emit(it)
    delay(periodMillis)
}

@OptIn(ExperimentalCoroutinesApi::class)
fun <T, R> Flow<T>.myTransformLatest(transform: suspend FlowCollector<R>.(T) -> Unit): Flow<R> =
    transformLatest(transform)

/**
 * Gathers the values that arrive within [windowMillis] of the first one of a window and hands
 * them to [transform] together, in order.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T, R> Flow<T>.timeWindow(
    windowMillis: Long = 100L,
    transform: suspend FlowCollector<R>.(List<T>) -> Unit,
): Flow<R> = channelFlow {
    // Unlimited capacity means the upstream never waits on the batching loop.
    val values = produce(capacity = Channel.UNLIMITED) { collect { send(it) } }
    val collector = FlowCollector<R> { send(it) }
    for (first in values) {
        val window = mutableListOf(first)
        // select takes either a value or the end of the window, never both, so no value is lost
        val windowEnd = launch { delay(windowMillis) }
        whileSelect {
            // A closed channel yields null, which ends the window. The for loop then stops after
            // this last window is handed on.
            values.onReceiveCatching { result -> result.getOrNull()?.let { window += it } != null }
            windowEnd.onJoin { false }
        }
        windowEnd.cancel()
        collector.transform(window)
    }
}
