package de.zalrevan.pto.quicknotes

import android.content.Context
import de.zalrevan.pto.pageContentServiceProvider
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope

class DefaultNoteWriter(private val context: Context) : suspend (LocalDate, String) -> Unit {

    override suspend operator fun invoke(date: LocalDate, note: String): Unit = coroutineScope {
        // Through the page's content service, so that an open page shows the note too.
        val pageContentService = context.pageContentServiceProvider.obtain(date, this)
        // The replay keeps two contents; the note builds on the newer one.
        pageContentService.ensureContentLoaded()
        val text = pageContentService._currentContent.replayCache.lastOrNull()?.text.orEmpty()
        val newText = buildString(text.length + note.length) {
            append(text)
            // Pad until the page ends in a blank line, so the note starts its own paragraph:
            // "abc" gains "\n\n", "abc\n" gains "\n", and an empty page becomes "\n\n".
            while (!endsWith("\n\n")) {
                val last = lastOrNull()
                if (last == null || last == '\n') {
                    append('\n')
                } else {
                    append("\n\n")
                }
            }
            append(note)
        }
        pageContentService.appendText(newText.substring(text.length))
    }
}
