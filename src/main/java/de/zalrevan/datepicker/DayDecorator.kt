/*
 * Supplies an optional decoration for one day from a suspending lookup.
 */
package de.zalrevan.datepicker

import java.time.LocalDate

interface DayDecorator {
    suspend fun decorate(date: LocalDate): Decoration?
}
