/*
 * Maps dates to day files laid out as pages/YYYY/MM/DD.txt under the given directory. It finds
 * which days of a month and which months of a year have entries by listing directory names on the
 * IO dispatcher. A missing directory yields an empty result. It also copies a backup zip from the
 * app cache into the public Downloads collection through MediaStore.
 */
package de.zalrevan.pto.preferences

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import de.zalrevan.pto.util.SmallNumberSet
import java.io.IOException
import java.io.File
import java.time.LocalDate
import java.time.Month
import java.util.EnumSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PtoFileHelper(ptoDir: File) {

    val pagesDir = File(ptoDir, "pages")

    fun getDayFile(date: LocalDate): File = getDayFile(pagesDir, date)

    suspend fun getExistingDaysInMonth(year: Int, month: Int): SmallNumberSet {
        // Zero-padded with the root locale, so year 987 and month 3 give "0987/03".
        val monthDir = File(pagesDir, String.format(Locale.ROOT, "%04d/%02d", year, month))
        // list() returns null when the directory is missing or unreadable, and orEmpty then treats
        // it as having no files.
        val dayNumbers: Array<String>? = withContext(Dispatchers.IO) { monthDir.list() }
        var resultMask = 0L
        dayNumbers.orEmpty().forEach { fileName ->
            val dayNumber = DAY_FILE_REGEX.matchEntire(fileName)
                ?.groupValues?.get(1)?.toInt() ?: return@forEach
            // Drops "00" and values from 32 to 99.
            if (dayNumber !in 1..31) return@forEach
            require(dayNumber in 0..63) { "value $dayNumber is out of range (0..63)" }
            // Bit n marks day n, so days 1 and 3 give mask 0b1010 (10).
            resultMask = resultMask or (1L shl dayNumber)
        }
        return SmallNumberSet(resultMask)
    }

    suspend fun getExistingMonthsInYear(year: Int): EnumSet<Month> {
        val result = EnumSet.noneOf(Month::class.java)
        val monthDir = File(pagesDir, String.format(Locale.ROOT, "%04d", year))
        val monthNumbers: Array<String>? = withContext(Dispatchers.IO) { monthDir.list() }
        monthNumbers.orEmpty().forEach { monthNumberStr ->
            val monthNumber = MONTH_DIR_REGEX.matchEntire(monthNumberStr)
                ?.value?.toInt() ?: return@forEach
            result.add(Month.of(monthNumber))
        }
        return result
    }

    /** Copies the last backup zip of the cache into the Downloads collection (API 29+). */
    @RequiresApi(29)
    suspend fun backupToDownloads(context: Context) = withContext(Dispatchers.IO) {
        // Expects the backup zip to be present in the cache directory already.
        val backupFile = File(context.cacheDir, "pto_backup.zip")
        val values = ContentValues().apply {
            // LocalDate.toString puts the date in ISO yyyy-MM-dd form into the file name.
            put(MediaStore.Downloads.DISPLAY_NAME, "pto_backup_${LocalDate.now()}.zip")
            put(MediaStore.Downloads.MIME_TYPE, "application/zip")
        }
        val resolver = context.contentResolver
        // insert returns null when MediaStore cannot create the entry.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("could not create the file in Downloads")
        // openOutputStream may return null, and checkNotNull then throws IllegalStateException.
        // use closes both streams even if copying fails.
        resolver.openOutputStream(uri).use { out ->
            checkNotNull(out) { "could not open the file in Downloads" }
            backupFile.inputStream().use { it.copyTo(out) }
        }
    }

    companion object {
        val DAY_FILE_REGEX = """([0-9]{2})\.txt""".toRegex()
        private val MONTH_DIR_REGEX = """[0-1][0-9]""".toRegex()

        /**
         * Lets callers build a day file path without an instance. For example, day 5 of month 3 in
         * year 987 gives pagesDir/0987/03/05.txt.
         */
        fun getDayFile(pagesDir: File, date: LocalDate): File = File(
            pagesDir,
            "%04d/%02d/%02d.txt".format(Locale.ROOT, date.year, date.monthValue, date.dayOfMonth)
        )
    }

}
