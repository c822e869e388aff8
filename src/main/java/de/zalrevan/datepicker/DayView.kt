/*
 * Calendar day cell styled by the day-of-month theme attribute.
 */
package de.zalrevan.datepicker

import android.content.Context
import android.util.AttributeSet
import de.zalrevan.pto.R
import java.time.LocalDate

class DayView(
    context: Context,
    set: AttributeSet?,
) : DecorableTextView(context, set, R.attr.datepickerDayOfMonthStyle) {
    lateinit var date: LocalDate

    /**
     * Suspends until the decorator produces this date's decoration, then applies it.
     */
    suspend fun bind(decorator: DayDecorator, date: LocalDate) = applyDecoration(decorator.decorate(date))
}
