/*
 * Settings screen for the time at which a new page starts. It shows the stored time, warns when it
 * lies outside 2:00–5:00, and previews the next new-page times for two sample clock times. The
 * button opens a TimePickerDialog seeded with the stored time. The chosen value is saved under
 * "pref_newpage_time" and comes back through preferencesFlow, which redraws the screen.
 */
package de.zalrevan.pto.preferences

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import de.zalrevan.pto.R
import de.zalrevan.pto.getPreferencesRepository
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class NewpageTimeFragment : Fragment(R.layout.fragment_newpage_time) {

    /**
     * Only the most recently opened dialog is kept, so that it can be cancelled with the view.
     */
    private var dialog: TimePickerDialog? = null

    private suspend fun showDialog() {
        val prefs = requireContext().getPreferencesRepository()
        // Takes a single snapshot of the current preferences. It suspends, which is why the click
        // handler launches a coroutine.
        val oldPrefs = prefs.preferencesFlow.first()
        val dialog = TimePickerDialog(context,
            { _, hourOfDay, minute ->
                val value = LocalTime.of(hourOfDay, minute)
                // LocalTime.toString gives ISO text such as "03:30".
                prefs.edit {
                    putString("pref_newpage_time", value.toString())
                }
            },
            oldPrefs.newpageTime.hour, oldPrefs.newpageTime.minute,
            true,
        )
        dialog.show()
        this.dialog = dialog
    }

    override fun onDestroyView() {
        // Closes the dialog together with the view, so that it does not stay on screen after the
        // fragment's view is gone.
        dialog?.cancel()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val newpageTimeButton = view.findViewById<TextView>(R.id.newpageTimeButton)
        val valueWarning = view.findViewById<TextView>(R.id.valueWarning)
        val previewTextView = view.findViewById<TextView>(R.id.previewTextView)

        newpageTimeButton.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch { showDialog() }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while the view is at least STARTED, and starts a new collection on
            // each return to STARTED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Skips updates in which only other preferences changed.
                    requireContext().getPreferencesRepository().preferencesFlow
                        .distinctUntilChangedBy { it.newpageTime }
                        .collect { prefs ->
                            newpageTimeButton.text = prefs.newpageTime.format(TIME_FORMATTER)
                            // Both ends are inclusive: 2:00 and 5:00 pass, while 5:01 or 1:59
                            // shows the warning.
                            val invalidValue = prefs.newpageTime !in LocalTime.of(2, 0)..LocalTime.of(5, 0)
                            valueWarning.apply { if (invalidValue) {
                                text = getString(R.string.warning_invalid_timer_value)
                                visibility = View.VISIBLE
                            } else {
                                text = ""
                                visibility = View.INVISIBLE
                            } }
                            // Previews two cases, a time just after 5:00 and one late in the
                            // evening, one per line.
                            previewTextView.text = buildString {
                                appendEvent(this, prefs.getNextNewpageTime(LocalTime.of(5, 3)), R.string.newpage_event_name)
                                append("\n")
                                appendEvent(this, prefs.getNextNewpageTime(LocalTime.of(23, 11)), R.string.newpage_event_name)
                            }
                        }
                }
            }
        }
    }

    private fun appendEvent(builder: StringBuilder, time: LocalTime, eventNameRes: Int) {
        // Produces text such as "@3:05 " followed by the event name.
        builder.append("@").append(time.format(TIME_FORMATTER)).append(" ").append(getString(eventNameRes))
    }

    companion object {
        /**
         * "H" drops the hour's leading zero, so times read 3:05 and 23:11.
         */
        private val TIME_FORMATTER = DateTimeFormatter.ofPattern("H:mm")
    }

}
