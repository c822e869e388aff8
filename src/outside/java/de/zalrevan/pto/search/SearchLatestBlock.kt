/*
 * Builds and publishes the result flow for one search. SearchQueryBlock replaces the view model's
 * running query job, then turns the day files into a lazily shared, fully replayed flow when any
 * token is long. SearchLatestBlock relays that flow to collectors. The view model's
 * currentQueryScope is shared state between runs, so each run waits for the old job to stop before
 * installing its own.
 */
package de.zalrevan.pto.search

import androidx.lifecycle.viewModelScope
import de.zalrevan.pto.PtoApplicationAction
import de.zalrevan.pto.PtoApplicationBlock
import de.zalrevan.pto.backup.ImportZipStateAction
import de.zalrevan.pto.util.ReplayCacheCollector
import de.zalrevan.pto.util.RepeatOnAttachBlock
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.`FlowKt__LimitKt$drop$2$1`
import kotlinx.coroutines.flow.SafeFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import timber.log.Timber

class SearchLatestBlock(
    val localSearchFlow: Flow<Any?>,
    val backend: SearchViewModel,
) {
    /**
     * Launches the repeat-on-attach block with a replay collector, then suspends until the
     * producer channel closes, which keeps the producer alive while that block runs.
     */
    suspend fun runProducer(scope: ProducerScope<Any?>) {
        val latestCollector = ReplayCacheCollector(scope, 19)

        scope.launch(block = RepeatOnAttachBlock(localSearchFlow, scope, latestCollector, null, backend))
        scope.awaitClose()
    }

    suspend fun runCollector(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        localSearchFlow.collect(`FlowKt__LimitKt$drop$2$1`(collector, backend, 15))
    }
}

// Replaces the running query scope and emits the search flow for the given tokens;
// without any long token the search completes right away.
class SearchQueryBlock(
    val collector: ReplayCacheCollector,
    val backend: SearchViewModel,
) {
    suspend fun run(searchTokens: List<SearchToken>) {
        val model = backend
        val computeContext = model.computeContext
        Timber.tag("SearchViewModel").i("%s", searchTokens)
        // Waits until the previous query's work has fully stopped before its job is replaced
        // below; with a null job there is nothing to wait for.
        model.currentQueryScope?.cancelAndJoin()
        // The fresh Job is a child of the view model's job, so clearing the view model cancels
        // this query, while cancelling the query leaves the view model running.
        val scope = model.viewModelScope + computeContext + Job(model.viewModelScope.coroutineContext.job)
        model.currentQueryScope = scope.coroutineContext.job
        // The day files are awaited only on this branch, so token lists with no long token never
        // wait for them.
        val flow = if (searchTokens.any { it.isLong }) {
            val dayFiles = model.dayFiles.await()
            val results = flow(RepeatOnAttachBlock(dayFiles, model, searchTokens, null))
                .catch(PtoApplicationAction(searchTokens, null, 6))
                .onCompletion(ImportZipStateAction(searchTokens, null, 3))
            // Sharing starts on the first subscriber and lives in the query scope, with a replay
            // of Int.MAX_VALUE so later collectors still get every earlier value; it stops when
            // the query job is cancelled.
            val shared = SafeFlow(3, results)
                .onCompletion(DayFilesAction(3, null, 1))
                .shareIn(scope, SharingStarted.Lazily, Int.MAX_VALUE)
            // With buffer(0) the channel is a rendezvous, so the producer suspends until the
            // collector takes each value.
            val replayed = channelFlow(PtoApplicationBlock(shared, null, 28)).buffer(0)
            flow<Any?> { SearchLatestBlock(replayed, backend).runCollector(this) }
                .flowOn(computeContext)
        } else {
            SafeFlow(4, SearchCompletion)
        }
        // Only the tokens and the flow are emitted here; the search itself runs when a consumer
        // collects the flow.
        collector.emit(SearchFlow(searchTokens, flow))
    }
}
