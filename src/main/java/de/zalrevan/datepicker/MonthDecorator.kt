package de.zalrevan.datepicker

import java.time.YearMonth

/**
 * Supplies an optional decoration for one month from a suspending lookup.
 */
interface MonthDecorator {
    suspend fun decorate(month: YearMonth): Decoration?
}
