/*
 * Emits the current preferences once per minute-ticker tick, each time the ticker emits. A
 * distinct new preferences value cancels the running ticker collection and starts a fresh one, so
 * ticks always carry the newest value.
 */
package de.zalrevan.pto.preferences

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

internal fun todayUpdates(
    preferencesFlow: Flow<PtoPreferences>,
    minuteTicker: MinuteTicker,
): Flow<PtoPreferences> {
    // Equal consecutive values are dropped here so that they do not restart the ticker.
    val distinctPreferences = preferencesFlow.distinctUntilChanged()
    return channelFlow {
        val collector = FlowCollector<PtoPreferences> { send(it) }
        launch {
            // Restart the ticker collection whenever the preferences change.
            distinctPreferences.collectLatest { preferences ->
                minuteTicker.ticker.collect { collector.emit(preferences) }
            }
            // This is reached only after collectLatest returns. Closing the channel then lets
            // awaitClose return and the flow finish.
            close()
        }
        awaitClose()
    }
}
