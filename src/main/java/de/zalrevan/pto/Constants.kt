/*
 * Fixes page dates to the years 0 through 9999, and gives the first and last days of that range as
 * epoch days.
 */
package de.zalrevan.pto

import java.time.LocalDate

object Constants {
    /** The years a page can have: pages are stored as pages/YYYY/MM/DD.txt. */
    val YEAR_RANGE = 0..9999

    val PAGE_DATE_MIN: LocalDate = LocalDate.of(YEAR_RANGE.first, 1, 1)
    val MIN_EPOCH_DAY = PAGE_DATE_MIN.toEpochDay()
    val MAX_EPOCH_DAY = LocalDate.of(YEAR_RANGE.last, 12, 31).toEpochDay()
}
