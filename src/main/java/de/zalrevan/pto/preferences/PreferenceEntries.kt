/*
 * Declares preference types for the settings screen. Four of them only mark dialog entries, and
 * one also reads a notification channel from its XML. A summary provider shows the not_set string
 * for empty values.
 */
package de.zalrevan.pto.preferences

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.preference.DialogPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import de.zalrevan.pto.R

// Entries that act when tapped: PtoPreferencesFragment.onDisplayPreferenceDialog does what each
// one is for.

class ExportZipPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs)

class ImportZipPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs)

class TemplateFileEditPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs)

class ReminderWarningPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs)

/** Opens the system settings of the notification channel named by its `channel` attribute. */
class ReminderMenuPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {
    /**
     * obtainStyledAttributes must be recycled after reading; getString gives null when the XML
     * sets no channel.
     */
    val channel: String? = context.obtainStyledAttributes(attrs, R.styleable.ReminderMenuPreference).run {
        getString(R.styleable.ReminderMenuPreference_channel).also { recycle() }
    }
}

// classId 20 provides the EditTextPreference summary, any other id the ListPreference summary
class NotSetSummaryProvider(val classId: Int) : Preference.SummaryProvider<Preference> {
    /**
     * The cast in each branch throws ClassCastException if the provider is attached to the other
     * preference type.
     */
    override fun provideSummary(preference: Preference): CharSequence? {
        return when (classId) {
            20 -> {
                val editTextPreference = preference as EditTextPreference
                // Example: null or "" text shows the not_set string, and the text "Notes" shows
                // "Notes".
                if (TextUtils.isEmpty(editTextPreference.text)) editTextPreference.context.getString(R.string.not_set)
                else editTextPreference.text
            }
            else -> {
                val listPreference = preference as ListPreference
                val entries = listPreference.entries
                // findIndexOfValue gives -1 when the value is not among the entry values, which
                // shows the "not set" string.
                val index = listPreference.findIndexOfValue(listPreference.value)
                // When the preference has no entries, the entry is null and the summary becomes
                // not_set.
                val entry = if (index >= 0 && entries != null) entries[index] else null
                // An entry that exists but is empty text also gives not_set; otherwise the summary
                // is the entry for the current value.
                if (TextUtils.isEmpty(entry)) listPreference.context.getString(R.string.not_set)
                else { val idx = listPreference.findIndexOfValue(listPreference.value); if (idx >= 0 && entries != null) entries[idx] else null
                }
            }
        }
    }
}
