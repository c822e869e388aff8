/*
 * Converts the hour and minute picked in a TimePickerDialog into a LocalTime and hands it to the
 * given TimePickerDialogFragment.
 */
package de.zalrevan.pto.preferences

import android.app.TimePickerDialog
import android.widget.TimePicker
import de.zalrevan.pto.page.content.TimePickerDialogFragment
import java.time.LocalTime

class TimePickerTimeSetListener(
    private val fragment: TimePickerDialogFragment,
) : TimePickerDialog.OnTimeSetListener {

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        val value = LocalTime.of(hourOfDay, minute)
        fragment.finishWithTime(value)
    }

}
