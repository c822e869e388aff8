package de.zalrevan.pto.files

import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.util.TimeProvider
import java.time.LocalDate
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.map

/** The hint a neighbouring page shows of this page: its first line that is not blank. */
class PageHintsPresenter(
    @Suppress("unused") date: LocalDate,
    @Suppress("unused") preferencesRepository: PreferencesRepository,
    service: PageContentService,
    @Suppress("unused") timeProvider: TimeProvider,
) {
    // CONFLATED keeps only the newest content.
    val hints: Flow<String?> = service.currentContent.buffer(Channel.CONFLATED)
        .map { content -> content.text.lineSequence().firstOrNull { it.isNotBlank() }?.trim() }
}
