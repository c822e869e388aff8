/*
 * Reads and writes one text file per date, resolving the file through the supplied lookup and
 * running file access on the IO dispatcher. Each save is then published through the write signal,
 * so observers see the new content.
 */
package de.zalrevan.pto.files

import java.io.File
import java.io.FileNotFoundException
import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PageRepository(
    private val getPageFile: suspend (LocalDate) -> File,
    private val pageWriteSignal: PageWriteSignal,
) {

    suspend fun readFile(date: LocalDate): String? {
        val file = getPageFile(date)
        return try {
            withContext(Dispatchers.IO) { file.readText() }
        } catch (e: FileNotFoundException) {
            null
        }
    }

    suspend fun readFileOrFallback(date: LocalDate, fallback: suspend () -> String): String {
        return readFile(date) ?: fallback()
    }

    suspend fun saveFile(date: LocalDate, content: String) {
        val file = getPageFile(date)
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            file.writeText(content)
        }
        // Notify observers only after the write completed.
        pageWriteSignal.emit(date, content)
    }
}
