/*
 * Imports a zip archive of dated pages into a destination folder, running on the IO context.
 * importZipFile opens the Uri and passes a ZipInputStream to importZip. importZip matches each
 * entry name to a year/month/day pattern, copies matches into the day file from PtoFileHelper and
 * calls onPageWrite after each copy. If a date appears as both .md and .txt, the .md entry wins;
 * any other repeat aborts with IOException.
 */
package de.zalrevan.pto.backup

import android.content.ContentResolver
import android.net.Uri
import de.zalrevan.pto.preferences.PtoFileHelper
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.time.DateTimeException
import java.time.LocalDate
import java.util.zip.ZipInputStream
import kotlin.coroutines.CoroutineContext
import kotlin.text.Regex

class ZipImporterImpl(
    private val contentResolver: ContentResolver,
    private val ioContext: CoroutineContext,
    private val onPageWrite: suspend (LocalDate) -> Unit,
) {
    suspend fun importZipFile(
        zipFile: Uri,
        destFolder: File,
        overwrite: Boolean,
    ): ImportReport = withContext(ioContext) {
        contentResolver.openInputStream(zipFile).use { inStream ->
            ZipInputStream(inStream).use { zipStream ->
                importZip(zipStream, destFolder, overwrite)
            }
        }
    }

    private suspend fun importZip(
        zipStream: ZipInputStream,
        destFolder: File,
        overwrite: Boolean,
    ): ImportReport {
        val ignored = ArrayList<String>()
        // Holds the entry name kept for each date; its size becomes the report's count of distinct
        // dates.
        val datesToFile = mutableMapOf<LocalDate, String>()
        var numPages = 0

        // One buffer is shared by every entry copy in this import.
        val buffer = ByteArray(8192)
        while (true) {
            val entry = zipStream.nextEntry ?: break
            if (entry.isDirectory) continue

            val matchResult = REGEX_PAGE_FILENAME.matchEntire(entry.name)
            // A digit string that is not a real date, such as month 13, yields null here, so the
            // entry counts as ignored instead of written.
            val date = matchResult?.groupValues?.parseDate()
            if (date != null) {
                val file = PtoFileHelper.getDayFile(destFolder, date)
                val alreadyImportedFile = datesToFile[date]
                if (alreadyImportedFile == null) {
                    // The existing-file check runs only for a date's first entry, because a later
                    // .md replacing a .txt must overwrite the file this import just wrote.
                    if (!overwrite && file.exists()) {
                        throw IOException("file already exists: ${entry.name}")
                    }
                } else if (alreadyImportedFile.endsWith(".txt") && entry.name.endsWith(".md")) {
                    // Replace txt with md file.
                    ignored.add(alreadyImportedFile)
                } else if (alreadyImportedFile.endsWith(".md") && entry.name.endsWith(".txt")) {
                    // Keep md file, ignore txt file.
                    ignored.add(entry.name)
                    // Skipping here leaves the entry unread; nextEntry moves past its data.
                    continue
                } else {
                    throw IOException("duplicate file in zip archive: ${entry.name}")
                }

                datesToFile[date] = entry.name
                // The pattern allows only md or txt, so this counts the .md pages, and a .txt
                // later replaced by an .md never counted.
                if (!entry.name.endsWith(".txt")) {
                    numPages++
                }
                val fileToCreate = file.parentFile
                // mkdirs returns false when the folder already exists, so isDirectory decides
                // whether that is a failure.
                if (fileToCreate != null &&
                    !fileToCreate.mkdirs() &&
                    !fileToCreate.isDirectory
                ) {
                    throw IOException("could not create directory ${fileToCreate.path}")
                }
                file.outputStream().use { outStream ->
                    var read: Int
                    // read returns -1 at the end of the current entry, not the whole archive.
                    while (zipStream.read(buffer).also { read = it } > 0) {
                        outStream.write(buffer, 0, read)
                    }
                }
                onPageWrite(date)
            } else {
                ignored.add(entry.name)
            }
        }
        // The report gets the ignored names, the .md page count and the distinct dates written.
        return ImportReport(ignored, numPages, datesToFile.size)
    }

    companion object {
        private val REGEX_PAGE_FILENAME =
            Regex("""^([0-9]{4})/([0-9]{2})/([0-9]{2})\.(md|txt)$""")

        private fun List<String>.parseDate(): LocalDate? {
            // Group 0 is the whole match, so groups 1 to 3 are year, month and day.
            val year = this[1].toIntOrNull()
            val month = this[2].toIntOrNull()
            val day = this[3].toIntOrNull()
            if (year == null || month == null || day == null) return null
            return try {
                LocalDate.of(year, month, day)
            } catch (_: DateTimeException) {
                null
            }
        }
    }
}
