/*
 * Routes a dialog button click by classId. 0 opens notification settings from a Context, 1 runs
 * the date picker's onTodayClicked in its lifecycle scope, and any other value finishes the time
 * picker with the current time.
 */
package de.zalrevan.pto.util

import android.content.Context
import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import de.zalrevan.pto.page.DatePickerDialogFragment
import de.zalrevan.pto.page.content.TimePickerDialogFragment
import java.time.LocalTime
import kotlinx.coroutines.launch

internal class NotificationsDialogClickListener(
    private val classId: Int,
    private val target: Any,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // target is cast to the type that classId implies, so a mismatched pair throws
        // ClassCastException.
        when (classId) {
            0 -> (target as Context).startNotificationSettings(onError = null)
            1 -> {
                val fragment = target as DatePickerDialogFragment
                fragment.lifecycleScope.launch { fragment.onTodayClicked() }
            }
            else -> (target as TimePickerDialogFragment).finishWithTime(LocalTime.now())
        }
    }
}
