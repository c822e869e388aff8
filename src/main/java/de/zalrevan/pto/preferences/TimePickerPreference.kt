/*
 * A preference row that keeps a time of day as LocalTime text and opens a 24-hour picker dialog on
 * click. The chosen, restored or initial value is persisted, and the row is redrawn through
 * notifyChanged.
 */
package de.zalrevan.pto.preferences

import android.app.TimePickerDialog
import android.app.TimePickerDialog.OnTimeSetListener
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.TimePicker
import androidx.preference.Preference
import java.time.LocalTime

class TimePickerPreference(
    context: Context,
    attrs: AttributeSet?,
) : Preference(context, attrs), OnTimeSetListener {

    companion object {
        val DEFAULT_TIME: LocalTime = LocalTime.MIDNIGHT
    }

    var value: LocalTime = DEFAULT_TIME

    override fun onClick() {
        val time = value
        TimePickerDialog(context, this, time.hour, time.minute, true).apply {
            // Cancelling rewrites the time captured when the dialog opened, so the value and the
            // stored text stay as they were.
            setOnCancelListener {
                value = time
                persistString(time.toString())
                notifyChanged()
            }
        }.show()
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        val time = LocalTime.of(hourOfDay, minute)
        this.value = time
        persistString(time.toString())
        notifyChanged()
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return a.getString(index)
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        val persisted = getPersistedString(defaultValue as String?)
        // With no stored text and no default, the value falls back to midnight. Stored text that
        // is not an ISO time makes parse throw.
        this.value = persisted?.let { LocalTime.parse(it) } ?: DEFAULT_TIME
        persistString(this.value.toString())
    }
}
