/*
 * Shows a 24-hour time picker that starts at the "secondOfDay" argument. It passes the chosen
 * time, together with the "textType" argument, to the parent EditPageFragment. Both the picker's
 * confirm callback and the neutral "now" button go through finishWithTime, which always dismisses
 * the dialog.
 */
package de.zalrevan.pto.page.content

import android.app.AlertDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.withStarted
import de.zalrevan.pto.R
import de.zalrevan.pto.page.EditPageFragment
import kotlinx.coroutines.launch
import java.time.LocalTime

class TimePickerDialogFragment : DialogFragment() {

    fun finishWithTime(time: LocalTime) {
        // Without an EditPageFragment parent, the time is dropped and the dialog just closes.
        val fragment = parentFragment as? EditPageFragment
        if (fragment != null) {
            val textType = arguments?.let { BundleCompat.getParcelable(it, "textType", TextType::class.java) }
            val lifecycle = fragment.lifecycle
            // The delivery waits until the parent is at least started, so onTimePicked never runs
            // while it is stopped. textType is null when no such argument was set.
            lifecycle.coroutineScope.launch {
                lifecycle.withStarted {
                    fragment.onTimePicked(textType, time)
                }
            }
        }
        requireDialog().dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing or negative "secondOfDay" falls back to the current time. A value of 3600
        // opens the picker at 01:00.
        val time = arguments?.run { getInt("secondOfDay", -1) }
            ?.takeIf { it >= 0 }?.run { LocalTime.ofSecondOfDay(toLong()) } ?: LocalTime.now()
        // The final true selects 24-hour view. Only hour and minute come back, so seconds are
        // dropped.
        val dialog: AlertDialog = TimePickerDialog(
            requireContext(),
            { _, h, m -> finishWithTime(LocalTime.of(h, m)) },
            time.hour,
            time.minute,
            true,
        )
        // The neutral button skips the picker's value and uses the current time.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.now)) { _, _ ->
            finishWithTime(LocalTime.now())
        }
        return dialog
    }
}
