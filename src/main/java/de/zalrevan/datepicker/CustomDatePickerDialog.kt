/*
 * Shows a calendar inside an alert dialog that opens on the month of startDate and reports a
 * single date to listener when OK is pressed. The init block inflates the layout, hands the
 * DatePickerView the day and month decorators, registers this dialog as its listener, sets Monday
 * as the first day of the week and jumps to the start month. OK passes the view's selected date,
 * or startDate if nothing was selected.
 */
package de.zalrevan.datepicker

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import de.zalrevan.pto.R
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

class CustomDatePickerDialog(
    context: Context,
    internal val listener: ((date: LocalDate) -> Unit)?,
    internal val startDate: LocalDate,
    dayDecorators: List<DayDecorator>,
    monthDecorators: List<MonthDecorator>,
    dateFormatter: DateTimeFormatter,
) : AlertDialog(context), DatePickerListener, DialogInterface.OnClickListener {

    internal val datePickerView: DatePickerView
    /**
     * Used here only to build the title from startDate.
     */
    internal var dateFormatter: DateTimeFormatter

    init {
        this.dateFormatter = dateFormatter
        setTitle(dateFormatter.format(startDate))
        val context = getContext()
        val layoutInflater = LayoutInflater.from(context)

        setButton(
            DialogInterface.BUTTON_POSITIVE,
            context.getString(android.R.string.ok),
            this,
        )
        setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.getString(android.R.string.cancel),
            this,
        )

        // Inflated without a parent because setView gives the dialog the view to place itself.
        @SuppressLint("InflateParams")
        val view: View = layoutInflater.inflate(R.layout.datepicker_dialog, null)
        setView(view)

        datePickerView = view.findViewById(R.id.calendar)
        datePickerView.dayDecorators = dayDecorators
        datePickerView.monthDecorators = monthDecorators
        datePickerView.listener = this
        datePickerView.firstDayOfWeek = DayOfWeek.MONDAY
        val startMonth = YearMonth.from(startDate)
        datePickerView.goToMonth(startMonth)
    }

    /**
     * Only the positive button does anything here; cancel falls through to the dialog's default
     * dismiss.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> listener?.invoke(
                datePickerView.selectedDate ?: startDate,
            )
        }
    }
}
