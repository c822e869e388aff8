package de.zalrevan.pto.search

/**
 * Event carrying every match found by one search.
 */
data class SearchResults(
    val results: List<FileSearchResult>,
) : SearchResultEvent()

/** Event marking that a search has gone through every page. */
data object SearchCompletion : SearchResultEvent()
