package de.zalrevan.pto.keepalive

import android.content.Intent
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.preferences.DayFileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Receives keep-alive signals from multiple source objects and requests running the
 * [KeepAliveService] whenever at least one object requested.
 */
class KeepAliveSignal(
    private val context: PtoApplication,
    private val coroutineScope: CoroutineScope,
    private val logger: DayFileLogger
) {
    sealed class Signal {
        data class Active(val handle: Any) : Signal()
        data class Inactive(val handle: Any) : Signal()
    }

    /**
     * Equal handles collapse, so repeated Active signals from one object are cleared by a single
     * Inactive. Only the first coroutine touches this set.
     */
    private val handles = HashSet<Any>()

    private val serviceIntent = Intent(context, KeepAliveService::class.java)

    private val _isKeepAliveRequested = MutableStateFlow(false)
    val isKeepAliveRequested: StateFlow<Boolean> = _isKeepAliveRequested

    // Unlimited, so that trySend never drops a signal.
    private val signalChannel = Channel<Signal>(Channel.UNLIMITED)

    init {
        coroutineScope.launch {
            for (signal in signalChannel) {
                when (signal) {
                    is Signal.Active -> handles.add(signal.handle)
                    is Signal.Inactive -> handles.remove(signal.handle)
                }
                val newState = handles.isNotEmpty()
                _isKeepAliveRequested.value = newState
            }
        }
        coroutineScope.launch {
            var isStarted = false
            // collectLatest cancels the pending 500 ms delay when the request turns true again, so
            // the stop is skipped and isStarted stays true, which also skips a restart.
            _isKeepAliveRequested.collectLatest { keepAlive ->
                if (keepAlive == isStarted) return@collectLatest
                if (keepAlive) {
                    Timber.i("onKeepAliveSignal -> start service")
                    try {
                        context.startService(serviceIntent)
                        // Set only after startService returns without throwing.
                        isStarted = true
                    } catch (e: IllegalStateException) {
                        logger.suspendLogException(e, "starting service failed; ignoring")
                    }
                } else {
                    // avoid starting and stopping in short time when signals are sent quickly and repeatedly
                    delay(500)
                    Timber.i("onKeepAliveSignal -> stop service")
                    context.stopService(serviceIntent)
                    isStarted = false
                }
            }
        }
    }

    fun onKeepAliveSignal(onObject: Any, activateSignal: Boolean) {
        signalChannel.trySend(
            if (activateSignal) Signal.Active(onObject) else Signal.Inactive(onObject)
        )
    }
}

/** Requests keep-alive while [wantKeepAlive] is true, until the caller is cancelled. */
suspend fun keepAliveWhile(wantKeepAlive: Flow<Boolean>, signal: KeepAliveSignal) {
    // A fresh token per run pairs the Inactive sent on exit with this run's Active.
    val token = Any()
    try {
        wantKeepAlive.distinctUntilChanged().collect { signal.onKeepAliveSignal(token, it) }
    } finally {
        signal.onKeepAliveSignal(token, false)
    }
}
