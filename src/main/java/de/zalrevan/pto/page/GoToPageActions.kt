/*
 * Jumps the parent pager to today's page or the index page, using one snapshot of the current
 * preferences.
 */
package de.zalrevan.pto.page

import kotlinx.coroutines.flow.first

suspend fun EditPageFragment.goToTodayPage() {
    // Suspends until preferences emit once.
    val prefs = viewModel.preferencesRepository.preferencesFlow.first()
    val todayDate = prefs.getTodayDate()
    (parentFragment as PtoPagerFragment).goToPage(todayDate)
}

suspend fun EditPageFragment.goToIndexPage() {
    val prefs = viewModel.preferencesRepository.preferencesFlow.first()
    val indexPageDate = prefs.indexPageDate
    (parentFragment as PtoPagerFragment).goToPage(indexPageDate)
}
