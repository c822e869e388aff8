/*
 * Turns the system's time broadcasts into a shared stream of Unit ticks for any number of
 * collectors. The broadcast receiver is registered only while someone collects and is unregistered
 * when the last collector leaves. Each accepted broadcast sends one tick and restarts a backup
 * coroutine that keeps ticking every 61 seconds until the next broadcast arrives. Ticks are
 * conflated and the newest is replayed to each new subscriber.
 */
package de.zalrevan.pto.preferences

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import de.zalrevan.pto.PtoApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Emits on minute change and when the time or time zone is changed.
 */
class MinuteTicker(application: PtoApplication, scope: CoroutineScope, logger: DayFileLogger) {

    /**
     * With WhileSubscribed(0, 0), collection stops as soon as the last subscriber leaves and the
     * replay cache is cleared at once, so a later subscriber never gets a stale tick.
     */
    val ticker: SharedFlow<Unit> = callbackFlow {
        // Placeholder job, so the first broadcast has something to cancel.
        var failsafeJob: Job = Job()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action !in INTENT_ACTIONS) return
                // trySend never suspends on the main thread; a failed send is logged instead of
                // thrown.
                trySend(Unit).exceptionOrNull()?.let { e ->
                    logger.logCriticalException(e, "exception in broadcastReceiver")
                }

                // Restart the failsafe ticks after every broadcast.
                failsafeJob.cancel()
                // Runs in the producer scope, so closing the flow cancels it. The 61-second period
                // is just over a minute, so a regular time-tick broadcast normally arrives first
                // and restarts it.
                failsafeJob = launch {
                    while (true) {
                        delay(61_000L)
                        send(Unit)
                    }
                }
            }
        }
        val filter = IntentFilter().apply { INTENT_ACTIONS.forEach { addAction(it) } }
        application.registerReceiver(receiver, filter)
        awaitClose {
            application.unregisterReceiver(receiver)
        }
    }.buffer(Channel.CONFLATED).shareIn(scope, SharingStarted.WhileSubscribed(0, 0), replay = 1)

    companion object {
        // The same list builds the intent filter and rejects any other action in onReceive.
        val INTENT_ACTIONS: List<String> = listOf(Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIME_TICK)
    }

}
