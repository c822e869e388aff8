/*
 * On long click, shows a three-second snackbar describing an upcoming reminder, adding a
 * permission notice when a foreground reminder cannot use a full-screen intent.
 */
package de.zalrevan.pto.page

import android.view.View
import de.zalrevan.pto.R
import de.zalrevan.pto.reminder.ReminderStatusPresenter
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ReminderSnackbarLongClickListener(
    private val fragment: EditPageFragment,
    private val status: ReminderStatusPresenter.ReminderStatus,
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // The cast throws unless the status given at construction is Upcoming.
        val upcoming = status as ReminderStatusPresenter.ReminderStatus.Upcoming
        var text = fragment.formatReminderSnackbarText(upcoming.reminder)
        if (upcoming.reminder.isForeground) {
            if (!fragment.notifManager.canUseFullScreenIntent()) {
                text += "\n\n" + fragment.getString(R.string.reminder_fullscreen_permission_not_granted)
            }
        }
        fragment.snackBar?.showText(text, 3.toDuration(DurationUnit.SECONDS))
        // Returning true consumes the long click.
        return true
    }
}
