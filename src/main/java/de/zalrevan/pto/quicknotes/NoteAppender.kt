/*
 * Turns a time and free text into one framed note line. The note goes to the note writer for the
 * day that the current preferences give for that time. The preferences are read once per call, and
 * the line starts with the same prefix that QuickNoteViewModel shows.
 */
package de.zalrevan.pto.quicknotes

import de.zalrevan.pto.preferences.PreferencesRepository
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first

class NoteAppender(
    private val preferencesRepository: PreferencesRepository,
    private val noteWriter: DefaultNoteWriter,
) {
    suspend fun appendNote(time: LocalDateTime, text: String) {
        val prefs = preferencesRepository.preferencesFlow.first()
        val todayDate = prefs.getTodayDate(time)
        val note = buildString {
            append('\n')
            append(formatPrefix(time))
            if (text.isNotEmpty()) {
                append(' ')
                // Line breaks become spaces, so "a\nb" is saved as "a b" on the prefix line.
                append(text.replace('\n', ' ').replace('\r', ' '))
            }
            append('\n')
        }
        noteWriter(todayDate, note)
    }

    companion object {
        /**
         * H is unpadded, so 9:05 prints as "9:05" and 14:30 as "14:30".
         */
        private val TIME_FORMATTER = DateTimeFormatter.ofPattern("H:mm")

        fun formatPrefix(time: LocalDateTime): String =
            "+ ${time.atZone(ZoneId.systemDefault()).format(TIME_FORMATTER)}"
    }
}
