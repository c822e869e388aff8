package de.zalrevan.pto.quicknotes

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope

class DefaultNoteWriter(private val context: Context) : suspend (LocalDate, String) -> Unit {

    override suspend operator fun invoke(date: LocalDate, note: String): Unit = coroutineScope {
        val fileAccessor = QuickNoteViewModel.FILE_ACCESSOR_KEY.triggerAndWaitForOpen()
        val noteFileName = DateFileAccessor.DATE_FORMATTER.format(date)
        fileAccessor.updatePageTextFile(context, noteFileName) { text ->
            buildString(text.length + note.length) {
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
        }
    }
}
