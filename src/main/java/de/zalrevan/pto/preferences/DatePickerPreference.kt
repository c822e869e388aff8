/*
 * Stores a date preference as an ISO string, edited through a DatePickerDialog opened on click;
 * picking a date persists it and notifies, while cancelling persists again the date held when the
 * dialog opened.
 */
package de.zalrevan.pto.preferences

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.DatePicker
import androidx.preference.Preference
import java.time.LocalDate

class DatePickerPreference(context: Context, attrs: AttributeSet?) :
        Preference(context, attrs), DatePickerDialog.OnDateSetListener {

    var value: LocalDate = DEFAULT_DATE

    override fun onClick() {
        val selectedDate = value
        DatePickerDialog(
            context,
            this,
            value.year,
            value.month.value - 1,
            value.dayOfMonth,
        ).apply {
            setOnCancelListener {
                value = selectedDate
                persistString(selectedDate.toString())
                notifyChanged()
            }
        }.show()
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val newDate = LocalDate.of(year, month + 1, dayOfMonth)
        value = newDate
        persistString(newDate.toString())
        notifyChanged()
    }

    override fun onGetDefaultValue(
        a: TypedArray,
        index: Int,
    ): Any? {
        return a.getString(index)
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        // Uses the stored string, else the XML default, else DEFAULT_DATE; a string not in
        // YYYY-MM-DD form makes LocalDate.parse throw.
        value = getPersistedString(defaultValue as String?)?.let(LocalDate::parse) ?: DEFAULT_DATE
        persistString(value.toString())
        notifyChanged()
    }

    companion object {
        @JvmField
        val DEFAULT_DATE: LocalDate = LocalDate.of(2000, 1, 1)
    }
}
