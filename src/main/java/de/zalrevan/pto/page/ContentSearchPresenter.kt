/*
 * Turns the current search tokens and file text into highlight ranges for a content preview.
 * Tokens arrive through setSearchTokens and text through fileContent. Each new pair is matched on
 * the compute context, and the result is kept in a state flow that starts as an empty list and is
 * shared eagerly.
 */
package de.zalrevan.pto.page

import de.zalrevan.pto.search.FileMatcher
import de.zalrevan.pto.search.SearchInputHandler
import de.zalrevan.pto.search.SearchToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ContentSearchPresenter(
    scope: CoroutineScope,
    computeContext: CoroutineContext,
) : SearchInputHandler
{
    var isSearchEnabled = false

    // every match is highlighted, short ones too
    private val fileMatcher = FileMatcher(computeContext, skipShortMatches = false)

    private val searchTokens = MutableStateFlow<List<SearchToken>>(emptyList())
    // One replayed value with drop-oldest overflow keeps only the latest text, so emitters never
    // suspend.
    val fileContent = MutableSharedFlow<String>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val searchMatches = channelFlow {
        val sharedForMatches =
            combine(searchTokens.filter { it.isNotEmpty() }, fileContent, ::Pair).distinctUntilChanged()
        launch {
            // only the matches for the latest tokens and content are sent
            sharedForMatches.collectLatest { (tokens, previewText) ->
                val newMatches = fileMatcher.findMatchRanges(previewText, tokens, false)
                // A null result from the matcher is sent as an empty list.
                send(newMatches ?: emptyList())
            }
            close()
        }
        awaitClose()
    }.buffer(0)
        .stateIn(scope + computeContext, SharingStarted.Eagerly, emptyList())

    override fun setSearchTokens(tokens: List<SearchToken>) {
        searchTokens.value = tokens
    }
}
