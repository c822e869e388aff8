/*
 * Wraps an upstream flow so that each collection creates a fresh AlarmEmitter from the downstream
 * collector, scope, view model and tokens, and feeds every upstream value into it.
 */
package de.zalrevan.pto.search

import de.zalrevan.pto.reminder.AlarmEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchFilesMappedFlow(
    val upstream: Flow<Any?>,
    val scope: CoroutineScope,
    val viewModel: SearchViewModel,
    val tokens: List<SearchToken>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val emitter = AlarmEmitter(collector, scope, viewModel, tokens, 6)
        upstream.collect(emitter)
    }
}
