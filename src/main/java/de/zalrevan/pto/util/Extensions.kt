package de.zalrevan.pto.util

import android.app.Notification
import androidx.core.app.NotificationManagerCompat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.transformLatest
import timber.log.Timber

fun NotificationManagerCompat.tryNotify(id: Int, notification: Notification) {
    try {
        notify(id, notification)
    } catch (e: SecurityException) {
        Timber.w(e, "Could not post notification")
    }
}

fun LocalTime.toDateTimeOnPage(pageDate: LocalDate, newpageTime: LocalTime): LocalDateTime {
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
    emit(it)
    delay(periodMillis)
}

@OptIn(ExperimentalCoroutinesApi::class)
fun <T, R> Flow<T>.myTransformLatest(transform: suspend FlowCollector<R>.(T) -> Unit): Flow<R> =
    transformLatest(transform)
