package de.zalrevan.pto.search

/**
 * Event carrying every match found by one search.
 */
data class SearchResults(
    val results: List<SearchMatch>,
) : SearchResultEvent()
