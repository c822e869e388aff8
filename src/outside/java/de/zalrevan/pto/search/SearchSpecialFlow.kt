/*
 * Relays a shared flow to a collector through a SearchResultsCollector, passing 15 when kind is 0
 * and 14 for any other kind.
 */
package de.zalrevan.pto.search

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

class SearchSpecialFlow(
    private val upstream: SharedFlow<Any?>,
    private val kind: Int,
): Flow<Any?> {

    // Collecting a SharedFlow never completes normally.
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            0 -> upstream.collect(SearchResultsCollector(collector, 15))
            else -> upstream.collect(SearchResultsCollector(collector, 14))
        }
    }
}
