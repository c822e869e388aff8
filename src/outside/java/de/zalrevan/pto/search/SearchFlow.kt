/*
 * Pairs a list of search tokens with a flow of file search results.
 */
package de.zalrevan.pto.search

import kotlinx.coroutines.flow.Flow

data class SearchFlow(
    val tokens: List<SearchToken>,
    val flow: Flow<FileSearchResult>,
)
