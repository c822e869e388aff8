/*
 * Turns a date or time picker's stored value into its preference summary text, using the locale's
 * own short or medium style.
 */
package de.zalrevan.pto.preferences

import androidx.preference.Preference
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Summary provider shared by date and time pickers: [classId] 0 summarizes a
 * [DatePickerPreference], 1 a [TimePickerPreference].
 */
class DateSummaryProvider(val classId: Int) : Preference.SummaryProvider<Preference> {

    /**
     * Built once per provider, so every summary refresh reuses the same formatter.
     */
    val formatter = when (classId) {
        1 -> DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        else -> DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    }

    override fun provideSummary(preference: Preference): CharSequence {
        return when (classId) {
            // The preference passed in must match classId; otherwise this cast throws
            // ClassCastException.
            0 -> (preference as DatePickerPreference).value.format(formatter)
            else -> (preference as TimePickerPreference).value.format(formatter)
        }
    }
}
