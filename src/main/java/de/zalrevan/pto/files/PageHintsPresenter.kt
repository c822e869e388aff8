/*
 * Derives a neighbouring page's preview line from this page's live content. The content is
 * collected again for each new preferences value, so the template setting in force decides whether
 * a missing file hides the hint.
 */
package de.zalrevan.pto.files

import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.util.TimeProvider
import de.zalrevan.pto.util.myTransformLatest
import java.time.LocalDate
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/**
 * The hint a neighbouring page shows of this page: its first line that is not blank, and none
 * while the page has no file.
 */
class PageHintsPresenter(
    date: LocalDate,
    preferencesRepository: PreferencesRepository,
    service: PageContentService,
    @Suppress("unused") timeProvider: TimeProvider,
) {
    // Built for each preferences value; CONFLATED keeps only the newest content.
    val hints: Flow<String?> = preferencesRepository.preferencesFlow.myTransformLatest { preferences ->
        emitAll(service.currentContent.buffer(Channel.CONFLATED).map { content ->
            // A page without a file shows the template page when that is on, which is no hint.
            if (preferences.isTemplateEnabled && service.pageRepository.readFile(date) == null) {
                null
            } else {
                // Example: the text "\n   Groceries  \nmilk" gives "Groceries"; text that is empty
                // or all blank gives null.
                content.text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
            }
        })
    }
}
